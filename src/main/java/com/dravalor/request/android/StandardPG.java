/*
 * Runs a read cycle against a reader reached through a printer link and reports the outcome as
 * numbered messages on an Android Handler. readICR starts a worker thread. With a DeviceConnection
 * the worker collects raw bytes until they stop arriving. Without one it switches bypass mode on
 * and off, exchanges framed packets through the shared RequestQueue and parses the replies.
 * zepePG_Send and zepePG_SendReceive build outgoing frames, while zepePG_Receive and
 * zepePG_SendReceive reassemble replies and record errors in isERR, errCode, isICR and bBCCerror,
 * which the worker then inspects. setHandler should come before readICR, and cancelICR stops the
 * worker through exitForce.
 */
package com.dravalor.request.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dravalor.jpos.command.ESCPOS;
import com.dravalor.jpos.request.BlockingReadICR;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.jpos.request.TimeOutStripe;
import com.dravalor.port.android.DeviceConnection;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPortConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class StandardPG {

    /**
     * Bundle key names. parsingICRData writes only the keys equal to rawData, rawDataSize and
     * errorMsg; no code shown writes the three track keys.
     */
    public static final String track1 = "track1";
    public static final String track2 = "track2";
    public static final String track3 = "track3";
    public static final String rawData = "RawData";
    public static final String rawDataSize = "RawDataSize";
    public static final String errorMsg = "ErrorMsg";
    private static final boolean D = false;
    /**
     * Lazily created shared instance, returned by getInstance and cleared by releaseInstance; the
     * public constructor never stores into it.
     */
    private static StandardPG standardPG;
    String TAG = "standardPG";
    private Thread icrThread;
    /**
     * Reply buffer of 2062 bytes, reallocated by each SendCmd, SendRecvCmd and RecvCmd call before
     * the exchange.
     */
    private byte[] szRep;
    /**
     * Bytes passed to parsingICRData at the end of a read; filled by zepePG_Receive from an 'M' or
     * 'I' frame, or by readWaitNonBlock from raw reads.
     */
    private byte[] szFinalBuffer;
    private Handler handler;
    private boolean bBCCerror;
    /**
     * Set by cancelICR and cleared when the blocking worker starts; it chooses between codes 8 and
     * 12 when the first receive fails.
     */
    private boolean bCancelIt;
    /**
     * Volatile because cancelICR and killICRTask write it on the caller's thread while the worker
     * thread polls it.
     */
    private volatile boolean exitForce;
    /**
     * Milliseconds. USB reads use it as the device timeout, and blocking reads without a
     * connection wait this value plus 3000.
     */
    private int totalStripeTimeout = 5000;
    private String hexData;
    /**
     * Count of bytes gathered by readWaitNonBlock, sent as arg1 of the result message.
     */
    private int iTotalReadSize = 0;
    private boolean bBypassEnabled = false;
    /**
     * Queued by setBypass(true); disableICRCmd differs only in its last byte and is queued by
     * setBypass(false).
     */
    private byte enableICRCmd[] = {0x1b, 0x5b, 0x49, 0x01};
    private byte disableICRCmd[] = {0x1b, 0x5b, 0x49, 0x00};
    /**
     * Total bytes of the most recent reassembled reply; each receive loop resets it to 0 before
     * reading.
     */
    private int readsize = 0;
    /**
     * The blocking read sets this false at its start, and only CheckStatus turns it true, when bit
     * 0x02 of reply byte 4 is set. It selects the follow-up commands, the part count
     * parsingICRData accepts, and result code 6 versus 7.
     */
    private boolean isICR = true;
    private boolean isERR = false;
    /**
     * Filled from reply bytes 7 and 8 whenever a frame with type byte 'N' arrives, sent as arg1 of
     * message 9 and then reset to 0.
     */
    private int errCode = 0x0000;
    private ESCPOS escpos = new ESCPOS();
    private RequestQueue requestQueue;
    private DeviceConnection connection;

    /**
     * Uses the global RequestQueue and leaves connection null, so instances from getInstance
     * always take the blocking read path.
     */
    private StandardPG() {
        requestQueue = RequestQueue.getInstance();
    }

    /**
     * Takes the queue from the connection. A non-null connection makes the worker use
     * readWaitNonBlock and makes the receive loops skip the timeout thread.
     */
    public StandardPG(DeviceConnection connection) {
        requestQueue = connection.getQueue();
        this.connection = connection;
    }

    /**
     * Queues the enable or disable command and records the mode. It always returns 0 and reads no
     * reply.
     */
    private int setBypass(boolean bBypassMode) {
        if (bBypassMode) {
            requestQueue.addRequest(enableICRCmd);
            this.bBypassEnabled = true;
        } else {
            requestQueue.addRequest(disableICRCmd);
            this.bBypassEnabled = false;
        }
        return 0;
    }

    /**
     * Changing Timeout value<br>
     * default. 5000 millisecond
     *
     * @param milliTime
     */
    public void setTimeOut(int milliTime) {
        // Takes effect on the next read, because readByteData and the receive loops read this
        // field each time.
        this.totalStripeTimeout = milliTime;
    }

    public long getTimeOut() {
        // The int field is widened to long.
        return this.totalStripeTimeout;
    }

    /**
     * Creates the instance on the first call; later calls return the same object until
     * releaseInstance clears it.
     */
    public static StandardPG getInstance() {
        if (standardPG == null)
            standardPG = new StandardPG();
        return standardPG;
    }

    /**
     * Stops any running worker first, then drops the static reference so the next getInstance
     * builds a fresh instance.
     */
    public void releaseInstance() throws InterruptedException {
        this.cancelICR();
        standardPG = null;
    }

    /**
     * Returns 0 as soon as the worker starts; the outcome arrives later as handler messages.
     */
    public int readICR() throws InterruptedException, IOException {
        this.startICRTask();
        return 0;
    }

    /**
     * Blocks the caller for at least 200 ms, plus another 300 ms inside killICRTask when a worker
     * was still alive.
     */
    public void cancelICR() throws InterruptedException {
        bCancelIt = true;
        killICRTask();
        Thread.sleep(200); // wait for exit thread
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Wraps the command in a frame through zepePG_Send and queues it; the result is always 0.
     */
    public int userWrite(byte[] userCommand) {
        return this.zepePG_Send(userCommand.length, userCommand);
    }

    /**
     * With bBypass true the bytes are queued unframed and 0 is returned; otherwise they are framed
     * as in the single-argument version.
     */
    public int userWrite(byte[] userCommand, boolean bBypass) {
        int rtn = 0;
        if (bBypass) {
            requestQueue.addRequest(userCommand);
        } else {
            rtn = this.zepePG_Send(userCommand.length, userCommand);
        }
        return rtn;
    }

    /**
     * userData must hold at least as many bytes as the reply, which can be up to 2062. When
     * zepePG_Receive returns -1, nothing is copied and -1 is returned.
     */
    public int userRead(byte[] userData) {
        byte[] ucResponse = new byte[2062];
        int size = this.zepePG_Receive(ucResponse);
        for (int usiLen = 0; usiLen < size; usiLen++) {
            userData[usiLen] = ucResponse[usiLen];
        }
        return size;
    }

    public void setExitForce(boolean exit) throws InterruptedException {
        this.exitForce = exit;
    }

    /**
     * Raises exitForce so the read loops can see it, waits 300 ms, then interrupts the thread to
     * wake a blocked read. Returns true only if a worker was alive.
     */
    private boolean killICRTask() throws InterruptedException {
        boolean isRunning = false;
        if (icrThread != null && icrThread.isAlive()) {
            isRunning = true;
            setExitForce(true);
            Thread.sleep(300);
            icrThread.interrupt();
        }
        return isRunning;
    }

    /**
     * exitForce is cleared before the new thread exists, so an earlier cancel cannot stop it at
     * once. Each call starts a separate thread, and an earlier worker is not stopped here.
     */
    private void startICRTask() {
        try {
            this.setExitForce(false);
            this.icrThread = new Thread(new MSRReaderThread());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.icrThread.start();
    }

    private void sendPrinterStatus() {
        // Queues the command returned by ESCPOS.DLE_EOT(1), with false as the second addRequest
        // argument; no reply is read here.
        this.requestQueue.addRequest(escpos.DLE_EOT(1), false);
    }

    /**
     * Decodes the bytes with the default charset, keeps only the text before the first 0x03 (named
     * ETX), and splits that text on 0x00. Part 0, before the first NUL, is skipped; parts 1 to 3
     * become tracks, and missing tracks stay null. Example: "\0A\0B\3x" gives ["", "A", "B"], so
     * track 1 is "A", track 2 is "B" and track 3 is null. String.split drops trailing empty parts,
     * so a trailing NUL adds no empty track.
     */
    private static String[] parsingICRData(byte[] rawData) {
        byte NULL[] = new byte[1];
        byte ETX[] = new byte[1];
        ETX[0] = 0x03;
        NULL[0] = 0x00;
        String temp = new String(rawData);
        String trackData[] = new String[3];
        String rData[] = temp.split(new String(ETX));
        temp = rData[0];
        String tData[] = temp.split(new String(NULL));
        switch (tData.length) {
            case 4:
                trackData[0] = tData[1];
                trackData[1] = tData[2];
                trackData[2] = tData[3];
                break;
            case 3:
                trackData[0] = tData[1];
                trackData[1] = tData[2];
                break;
            case 2:
                trackData[0] = tData[1];
                break;
            default:
                break;
        }
        return trackData;
    }

    /**
     * Splits the same way as the static version but only counts the parts. Returns null unless
     * there are 2 to 4 parts; when isICR is set, exactly 3 are required. An accepted bundle holds
     * the whole raw array, readSize and "None", not the track strings.
     */
    private Bundle parsingICRData(byte[] rawData, int readSize) {
        byte NULL[] = new byte[1];
        byte ETX[] = new byte[1];
        ETX[0] = 0x03;
        NULL[0] = 0x00;

        Bundle bundle = new Bundle();
        String temp = new String(rawData);
        String rData[] = temp.split(new String(ETX));
        temp = rData[0];
        String tData[] = temp.split(new String(NULL));

        {// Parsing Data
            if (tData.length != 4 && tData.length != 3 && tData.length != 2) {
                return null;
            }
            if (isICR) {
                if (tData.length == 3) {
                    bundle.putByteArray("RawData", rawData);
                    bundle.putInt(rawDataSize, readSize);
                    bundle.putString("ErrorMsg", "None");
                } else {
                    return null;
                }
            } else {
                if (tData.length == 4) {
                    bundle.putByteArray("RawData", rawData);
                    bundle.putInt(rawDataSize, readSize);
                    bundle.putString("ErrorMsg", "None");
                } else if (tData.length == 3) {
                    bundle.putByteArray("RawData", rawData);
                    bundle.putInt(rawDataSize, readSize);
                    bundle.putString("ErrorMsg", "None");
                } else if (tData.length == 2) {
                    bundle.putByteArray("RawData", rawData);
                    bundle.putInt(rawDataSize, readSize);
                    bundle.putString("ErrorMsg", "None");
                } else {
                    return null;
                }
            }
        }
        return bundle;
    }

    /**
     * Returns the hex digit for the high nibble when upper is true, otherwise the low nibble. A
     * negative byte is first shifted into 0..255. Example: (byte)0xA7 is -89, becomes 167, gives
     * upper 10 ('A') and lower 7 ('7').
     */
    private char uplow(byte c, boolean upper) {
        int d = c;
        if (d < 0) {
            d += 256;
        }
        if (upper) {
            d = d / 16;
        } else {
            d = d % 16;
        }
        char rval = 0;
        if (d > 9) {
            switch (d) {
                case 10:
                    rval = 'A';
                    break;
                case 11:
                    rval = 'B';
                    break;
                case 12:
                    rval = 'C';
                    break;
                case 13:
                    rval = 'D';
                    break;
                case 14:
                    rval = 'E';
                    break;
                case 15:
                    rval = 'F';
                    break;
                default:
                    break;
            }
        } else {
            // Values 0 to 9 map to '0' through '9' because '0' is code 48.
            rval = (char) (d + 48);
        }
        return rval;
    }

    /**
     * Writes two hex digits and a space per byte. A CRLF precedes every 8th byte and a second CRLF
     * every 16th, so index 0 is preceded by two line breaks and index 8 by one.
     */
    private String getHexString(byte[] buffer, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            if (i % 8 == 0) {
                sb.append("\r\n");
            }
            if (i % 16 == 0) {
                sb.append("\r\n");
            }
            sb.append(uplow(buffer[i], true));
            sb.append(uplow(buffer[i], false));
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Only bit 0x02 of reply byte 4 has an effect: it sets isICR. The method always returns 0, so
     * a reply that passes CheckResponse counts as success. The reply must hold at least 5 bytes.
     */
    private int CheckStatus(byte[] pszCmd) throws UnsupportedEncodingException {
        // Hardware Error Status
        if ((pszCmd[4] & 0x01) > 0) {
        }
        if ((pszCmd[4] & 0x02) > 0) {
            isICR = true;
        }
        if ((pszCmd[4] & 0x04) > 0) {
        }
        if ((pszCmd[4] & 0x08) > 0) {
        }
        if ((pszCmd[4] & 0x10) > 0) {
        }
        if ((pszCmd[4] & 0x20) > 0) {
        }
        if ((pszCmd[4] & 0x40) > 0) {
        }
        if ((pszCmd[4] & 0x80) > 0) {
        }
        return 0;
    }

    /**
     * Returns -1 when byte 0 is not the 0x02 frame start. A type byte 'N' at index 3 stores bytes
     * 7 and 8 as a big-endian error code, so 0x01 and 0x05 give 0x0105. An 'N' reply still returns
     * 0; the error shows only through isERR.
     */
    private int CheckResponse(byte[] pszCmd) throws UnsupportedEncodingException {
        int rINT = 0;
        // Check Response
        if (pszCmd[0] != 0x02) {
            return -1;
        }
        switch (pszCmd[3]) {
            case 'N':
                isERR = true;
                errCode = (((pszCmd[7] & 0xff) << 8) + (pszCmd[8] & 0xff));
                break;
            default:
                break;
        }
        return rINT;
    }

    /**
     * Only queues the framed command. szRep is reset but not filled, so the reply has to be
     * fetched afterward with RecvCmd.
     */
    private int SendCmd(byte[] pszCmd, int ucLgcmd) throws UnsupportedEncodingException {
        szRep = new byte[2062];
        int siRet = zepePG_Send(ucLgcmd, pszCmd);
        return siRet;
    }

    /**
     * Returns -2 for a two-byte reply of 0xFD 0xFE, -1 when nothing was read or the frame start is
     * wrong, and otherwise the result of CheckStatus, which is 0.
     */
    private int SendRecvCmd(byte[] pszCmd, int ucLgcmd) throws UnsupportedEncodingException {
        szRep = new byte[2062];
        int siRet = this.zepePG_SendReceive(ucLgcmd, pszCmd, szRep);

        if (siRet > 0) {
            if (siRet == 2) {
                int first = szRep[0] & 0xff;
                int second = szRep[1] & 0xff;
                if (first == 0xfd && second == 0xfe) {
                    return -2;
                }
            }
            if (this.CheckResponse(szRep) == 0) {
                return CheckStatus(szRep);
            }
        }
        return -1;
    }

    /**
     * Classifies replies the same way as SendRecvCmd but sends nothing, for replies to a command
     * queued earlier.
     */
    private int RecvCmd() throws UnsupportedEncodingException {
        szRep = new byte[2062];
        int siRet = zepePG_Receive(szRep);

        if (siRet > 0) {
            if (siRet == 2) {
                int first = szRep[0] & 0xff;
                int second = szRep[1] & 0xff;
                if (first == 0xfd && second == 0xfe) {
                    return -2;
                }
            }
            if (this.CheckResponse(szRep) == 0) {
                return CheckStatus(szRep);
            }
        }
        return -1;
    }

    /**
     * XORs every byte except the first and last and compares the result with the last byte. On a
     * mismatch it sets bBCCerror and returns -1. The whole array length is used, so the check byte
     * must be the final element. Example: {0x02, 0x41, 0x42, 0x03}: 0x41 XOR 0x42 is 0x03, which
     * matches.
     */
    private int checkBCC(byte[] rBuffer) {
        int ucBCC = 0x00;
        bBCCerror = false;
        int siLen = rBuffer.length;

        for (int usiLoop = 1; usiLoop < siLen - 1; usiLoop++) {
            ucBCC ^= rBuffer[usiLoop];
        }
        if (ucBCC != rBuffer[siLen - 1]) {
            bBCCerror = true;
            return -1;
        }
        return 0;
    }

    /**
     * Queues a framed command, then rebuilds the reply from up to five reads. A uiCommandLen of 0
     * means the whole command array is sent.
     */
    private int zepePG_SendReceive(int uiCommandLen, byte[] ucCommand, byte ucReaderResponse[]) {

        int usiLoop, usiLen;
        byte ucBCC = 0x00;
        int dataLen = 0;
        if (uiCommandLen == 0) {
            dataLen = ucCommand.length;
        } else {
            dataLen = uiCommandLen;
        }
        // The frame adds 10 bytes around the data: three header bytes, two outer length bytes
        // holding dataLen+5, 0x02, two inner length bytes holding dataLen, the data, 0x03 and a
        // check byte. Example: dataLen 2 gives 12 bytes, with outer length 0x00 0x07, inner length
        // 0x00 0x02, 0x03 at index 10 and the check byte at 11.
        int cmdLen = dataLen + 10;
        byte[] ucToPrinterBuffer = new byte[cmdLen];
        byte[] ucFromPrinterBuffer = new byte[2062];
        byte[] ucResponse = new byte[2062];

        ucToPrinterBuffer[0] = 0x1b;
        ucToPrinterBuffer[1] = 0x5B; //'['
        ucToPrinterBuffer[2] = 0x42; //'B'
        ucToPrinterBuffer[3] = (byte) ((dataLen + 5) / 256);
        ucToPrinterBuffer[4] = (byte) ((dataLen + 5) % 256);
        ucToPrinterBuffer[5] = 0x02;
        ucToPrinterBuffer[6] = (byte) (dataLen / 256);
        ucToPrinterBuffer[7] = (byte) (dataLen % 256);

        for (usiLen = 0; usiLen < dataLen; usiLen++) {
            ucToPrinterBuffer[usiLen + 8] = ucCommand[usiLen];
        }
        ucToPrinterBuffer[cmdLen - 2] = 0x03;

        // The check byte XORs the dataLen+3 bytes from index 6 through the 0x03: the inner length,
        // the data and the end byte. The 0x02 at index 5 is excluded.
        for (usiLoop = 0; usiLoop < dataLen + 3; usiLoop++) {
            ucBCC ^= ucToPrinterBuffer[usiLoop + 6];
        }
        ucToPrinterBuffer[cmdLen - 1] = ucBCC;

        this.requestQueue.addRequest(ucToPrinterBuffer);

        Thread tThread = null;

        int totalsize = 0;
        int loopcount = 0;
        readsize = 0;

        // Each read is appended to ucResponse until a complete reply is recognised, the fifth read
        // passes, or a read returns a negative value.
        while (loopcount < 5) {
            try {
                // With no connection, a TimeOutStripe thread is started with the timeout plus 3000
                // ms and interrupted once the read returns.
                if (this.connection == null) {
                    tThread = new Thread(new TimeOutStripe(null, totalStripeTimeout + 3000));
                    tThread.start();
                }
                int rv = this.readByteData(ucFromPrinterBuffer);
                if (tThread != null && tThread.isAlive())
                    tThread.interrupt();
                if( rv < 0)
                    return -1;
                System.arraycopy(ucFromPrinterBuffer, 0, ucResponse, totalsize, rv);
                totalsize += rv;
                readsize = totalsize;

                // Bytes 1 and 2 give a big-endian length. A reply starting with 0x02 is complete
                // when the total equals length+5 and its second-last byte is 0x03; for example,
                // length 10 completes at 15 bytes. Other replies complete at length+2. Five or
                // fewer bytes in total end the loop at once with what was read.
                if (readsize > 4) {
                    int rsize = ((ucResponse[1] & 0xff) * 256 + (ucResponse[2] & 0xff));
                    if (ucResponse[0] == 2) {
                        if (readsize == (rsize + 5) && ucResponse[readsize - 2] == 3) {
                            // The return value is ignored; a mismatch is recorded only in
                            // bBCCerror.
                            checkBCC(ucResponse);
                            switch (ucResponse[3]) {
                                case 'N':
                                    isERR = true;
                                    errCode = (((ucResponse[7] & 0xff) << 8)
                                            + (ucResponse[8] & 0xff));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    } else {
                        if (readsize == (rsize + 2)) {
                            break;
                        }
                    }
                } else {
                    break;
                }
                // If five reads pass without a complete reply, the partial reply is returned. Any
                // exception, such as overrunning the 2062-byte buffer, returns -1.
                loopcount++;
            } catch (Exception e) {
                return -1;
            }
        }

        // The caller's array must hold at least readsize bytes.
        for (usiLen = 0; usiLen < readsize; usiLen++) {
            ucReaderResponse[usiLen] = ucResponse[usiLen];
        }
        return readsize;
    }

    /**
     * Uses the same framing as zepePG_SendReceive but only queues the frame, and always returns 0.
     */
    private int zepePG_Send(int uiCommandLen, byte[] ucCommand) {
        int usiLoop, usiLen;
        byte ucBCC = 0x00;
        int dataLen = 0;
        if (uiCommandLen == 0) {
            dataLen = ucCommand.length;
        } else {
            dataLen = uiCommandLen;
        }
        int cmdLen = dataLen + 10;
        byte[] ucToPrinterBuffer = new byte[cmdLen];

        ucToPrinterBuffer[0] = 0x1b;
        ucToPrinterBuffer[1] = 0x5B; //'['
        ucToPrinterBuffer[2] = 0x42; //'B'
        ucToPrinterBuffer[3] = (byte) ((dataLen + 5) / 256);
        ucToPrinterBuffer[4] = (byte) ((dataLen + 5) % 256);
        ucToPrinterBuffer[5] = 0x02;
        ucToPrinterBuffer[6] = (byte) (dataLen / 256);
        ucToPrinterBuffer[7] = (byte) (dataLen % 256);

        for (usiLen = 0; usiLen < dataLen; usiLen++) {
            ucToPrinterBuffer[usiLen + 8] = ucCommand[usiLen];
        }
        ucToPrinterBuffer[cmdLen - 2] = 0x03;

        for (usiLoop = 0; usiLoop < dataLen + 3; usiLoop++) {
            ucBCC ^= ucToPrinterBuffer[usiLoop + 6];
        }

        ucToPrinterBuffer[cmdLen - 1] = ucBCC;

        this.requestQueue.addRequest(ucToPrinterBuffer);
        return 0;
    }

    /**
     * Applies the same completeness rules as zepePG_SendReceive without sending anything. 'M' and
     * 'I' frames are also converted into szFinalBuffer for parsing.
     */
    private int zepePG_Receive(byte[] ucReaderResponse) {
        int usiLen;
        byte[] ucFromPrinterBuffer = new byte[2062];
        byte[] ucResponse = new byte[2062];
        byte[] ucTrackData = null;
        Thread tThread = null;

        int totalsize = 0;
        int loopcount = 0;
        readsize = 0;

        while (loopcount < 5) {
            try {
                if (this.connection == null) {
                    tThread = new Thread(new TimeOutStripe(null, totalStripeTimeout + 3000));
                    tThread.start();
                }
                int rv = this.readByteData(ucFromPrinterBuffer);
                if (tThread != null && tThread.isAlive()) {
                    tThread.interrupt();
                }
                if( rv < 0)
                    return -1;
                System.arraycopy(ucFromPrinterBuffer, 0, ucResponse, totalsize, rv);
                totalsize += rv;
                readsize = totalsize;

                if (readsize > 4) {
                    int rsize = ((ucResponse[1] & 0xff) * 256 + (ucResponse[2] & 0xff));
                    if (ucResponse[0] == 2) {
                        if (readsize == (rsize + 5) && ucResponse[readsize - 2] == 3) {
                            switch (ucResponse[3]) {
                                // Drops the first 13 bytes and prefixes one NUL. Example: a
                                // 20-byte reply gives a 7-byte array with NUL followed by reply
                                // bytes 13 to 18, the last being the 0x03, while the check byte is
                                // dropped.
                                case 'M':
                                    checkBCC(ucResponse);
                                    ucTrackData = new byte[(totalsize - 13)];
                                    ucTrackData[0] = 0x00;
                                    for (usiLen = 0; usiLen < (totalsize - 13 - 1); usiLen++) {
                                        ucTrackData[usiLen + 1] = ucResponse[usiLen + 13];
                                    }
                                    parsingICRData(ucTrackData);
                                    szFinalBuffer = new byte[ucTrackData.length];
                                    for (usiLen = 0; usiLen < ucTrackData.length; usiLen++) {
                                        szFinalBuffer[usiLen] = ucTrackData[usiLen];
                                    }
                                    break;
                                // Example: a 20-byte reply gives 16 bytes: two NULs, reply bytes 7
                                // to 17, two more NULs, then reply byte 18, which the frame check
                                // guarantees is 0x03.
                                case 'I':
                                    checkBCC(ucResponse);
                                    ucTrackData = new byte[(totalsize - 4)];
                                    ucTrackData[0] = 0x00;
                                    ucTrackData[1] = 0x00;
                                    for (usiLen = 0; usiLen < (totalsize - 4 - 5); usiLen++) {
                                        ucTrackData[usiLen + 2] = ucResponse[usiLen + 7];
                                    }
                                    ucTrackData[usiLen + 2] = 0x00;
                                    usiLen++;
                                    ucTrackData[usiLen + 2] = 0x00;
                                    usiLen++;
                                    ucTrackData[usiLen + 2] = ucResponse[(totalsize - 2)];
                                    parsingICRData(ucTrackData);
                                    szFinalBuffer = new byte[ucTrackData.length];
                                    for (usiLen = 0; usiLen < ucTrackData.length; usiLen++) {
                                        szFinalBuffer[usiLen] = ucTrackData[usiLen];
                                    }
                                    break;
                                // Records the error code from bytes 7 and 8 and leaves
                                // szFinalBuffer as it was.
                                case 'N':
                                    isERR = true;
                                    errCode = (((ucResponse[7] & 0xff) << 8)
                                            + (ucResponse[8] & 0xff));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    } else {
                        if (readsize == (rsize + 2)) {
                            break;
                        }
                    }
                } else {
                    break;
                }
                loopcount++;
            } catch (Exception e) {
                return -1;
            }
        }

        for (usiLen = 0; usiLen < readsize; usiLen++) {
            ucReaderResponse[usiLen] = ucResponse[usiLen];
        }

        return readsize;
    }

    /**
     * Chooses the read by connection type. With no connection, each call makes a new
     * BlockingReadICR that waits the timeout plus 3000 ms. USB sets the device timeout before
     * reading. Any other connection type returns -1, which callers treat as failure.
     */
    private int readByteData(byte[] buffer) throws IOException, InterruptedException {
        int rLen = -1;
        if (this.connection == null) {
            BlockingReadICR blockingRead = new BlockingReadICR(this.totalStripeTimeout + 3000);
            rLen = blockingRead.readData(buffer);
        } else if (connection instanceof WiFiPortConnection) {
            rLen = this.connection.readData(buffer);
        } else if (connection instanceof USBPortConnection) {
            this.connection.setDevTimeout(totalStripeTimeout);
            rLen = this.connection.readData(buffer);
        }
        return rLen;
    }

    /**
     * Builds an 8-byte payload: the two 16-bit values 0x0032 and 0x001E are placed low byte first
     * at indices 2 to 5, and index 6 is 1 on success or 2 otherwise. It is sent under bypass
     * through SendRecvCmd, whose result only decides whether an extra disable command is queued;
     * bypass is switched off afterward in both cases.
     */
    private void SetBuzzer(boolean isSuccess) throws UnsupportedEncodingException {
        byte sendBuzzer[] = new byte[8];
        sendBuzzer[0] = 0x35; // 5
        sendBuzzer[1] = 0x32; // 2
        byte byteon[] = new byte[2];
        byte byteoff[] = new byte[2];

        byteon[0] = 0x00;
        byteon[1] = 0x32;
        byteoff[0] = 0x00;
        byteoff[1] = 0x1E;

        sendBuzzer[2] = byteon[1];
        sendBuzzer[3] = byteon[0];
        sendBuzzer[4] = byteoff[1];
        sendBuzzer[5] = byteoff[0];

        if (isSuccess) {
            sendBuzzer[6] = 1;
        } else {
            sendBuzzer[6] = 2;
        }
        sendBuzzer[7] = 0;
        setBypass(true);
        int rINT = SendRecvCmd(sendBuzzer, sendBuzzer.length);
        if (rINT != 0) {
            setBypass(false);
        }
        setBypass(false);
    }

    /**
     * Worker body started by startICRTask. exitRead marks that a finished read is ready to be
     * parsed and delivered.
     */
    class MSRReaderThread implements Runnable {
        private boolean exitRead;
        private final int bufSize = 512;

        @Override
        public void run() {
            exitRead = false;
            try {
                byte[] buffer = new byte[bufSize];
                if (connection != null) {
                    // Collects raw bytes, then falls through to the shared result checks below.
                    readWaitNonBlock(buffer);
                } else {
                    // Resets the shared flags for a new blocking read; isICR stays false unless
                    // CheckStatus sees its status bit.
                    isERR = false;
                    isICR = false;
                    bCancelIt = false;
                    // Code 2 is sent before any reader traffic.
                    handler.sendEmptyMessage(2);

                    int rINT = 0;
                    isERR = false;
                    bBCCerror = false;
                    setBypass(true);
                    rINT = RecvCmd();
                    // A failed first receive gives code 8 if cancelICR ran and 12 otherwise, or
                    // code 13 for the 0xFD 0xFE reply. Bypass is switched off before returning.
                    if (rINT != 0) {
                        if (rINT == -1) {
                            if (bCancelIt) {
                                handler.sendEmptyMessage(8);
                            } else {
                                handler.sendEmptyMessage(12);
                            }
                        }
                        if (rINT == -2) {
                            handler.sendEmptyMessage(13);
                        }
                        setBypass(false);
                        return;
                    }
                    setBypass(false);
                    // An 'N' reply sends code 9 with errCode, sounds the failure buzzer and clears
                    // errCode.
                    if (isERR) {
                        Message msg = handler.obtainMessage();
                        msg.what = 9;
                        msg.arg1 = errCode;
                        handler.sendMessage(msg);
                        SetBuzzer(false);
                        errCode = 0x0000;
                        return;
                    }

                    // When the status bit was seen, sends code 3. Unless cancelled, it then queues
                    // the sendbuff2 command, reads its reply separately and sends code 4. After a
                    // BCC check it exchanges the sendbuff3 command if isICR is still set.
                    if (isICR) {
                        handler.sendEmptyMessage(3);
                        if (!exitForce) {
                            isERR = false;
                            bBCCerror = false;
                            byte sendbuff2[] = {0x34, 0x33};
                            setBypass(true);
                            SendCmd(sendbuff2, sendbuff2.length);
                            int resINT = RecvCmd();
                            if (resINT != 0) {
                                SetBuzzer(false);
                                setBypass(false);
                                return;
                            }
                            setBypass(false);
                            if (isERR) {
                                Message msg = handler.obtainMessage();
                                msg.what = 9;
                                msg.arg1 = errCode;
                                handler.sendMessage(msg);
                                SetBuzzer(false);
                                errCode = 0x0000;
                                return;
                            }
                            handler.sendEmptyMessage(4);

                            if (!exitForce) {
                                if (bBCCerror) {
                                    handler.sendEmptyMessage(11);
                                    SetBuzzer(false);
                                    bBCCerror = false;
                                    return;
                                }

                                if (isICR) {
                                    byte sendbuff3[] = {0x34, 0x31};
                                    isERR = false;
                                    setBypass(true);
                                    resINT = SendRecvCmd(sendbuff3, sendbuff3.length);
                                    if (resINT != 0) {
                                        SetBuzzer(false);
                                        setBypass(false);
                                        return;
                                    }
                                    setBypass(false);
                                    if (isERR) {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 9;
                                        msg.arg1 = errCode;
                                        handler.sendMessage(msg);
                                        SetBuzzer(false);
                                        errCode = 0x0000;
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the status bit only code 5 is sent here; the result can still be
                        // delivered below as code 7.
                        handler.sendEmptyMessage(5);
                    }
                    setBypass(false);
                    // Marks the blocking read finished so the result is parsed below.
                    exitRead = true;
                }

                // Both paths end in these shared checks: a recorded error first, then a check-byte
                // mismatch, then delivery.
                if (isERR) {
                    Message msg = handler.obtainMessage();
                    msg.what = 9;
                    msg.arg1 = errCode;
                    handler.sendMessage(msg);
                    SetBuzzer(false);
                    errCode = 0x0000;
                    return;
                }
                if (bBCCerror) {
                    handler.sendEmptyMessage(11);
                    SetBuzzer(false);
                    bBCCerror = false;
                    return;
                } else {
                    // iTotalReadSize is set only by readWaitNonBlock.
                    int readSize = iTotalReadSize;
                    // A result is sent only when exitRead is set; a forced exit on the connection
                    // path leaves it false, so nothing is sent.
                    if (exitRead && handler != null) {
                        Bundle bundle = parsingICRData(szFinalBuffer, szFinalBuffer.length);
                        // A null bundle means the part count did not fit the mode. This is
                        // reported as code 11 with the failure buzzer.
                        if (bundle == null) {
                            handler.sendEmptyMessage(11);
                            SetBuzzer(false);
                            isERR = true;
                            return;
                        }
                        // Code 6 when the status bit was seen, 7 otherwise. The bundle is attached
                        // both as message data and as obj.
                        Message msg = handler.obtainMessage();
                        if (isICR) {
                            msg.what = 6;
                        } else {
                            msg.what = 7;
                        }
                        msg.setData(bundle);
                        msg.obj = bundle;
                        msg.arg1 = readSize;
                        handler.sendMessage(msg);
                        SetBuzzer(true);
                    }
                }
            } catch (Exception e) {
                // An exception ends the worker with only a log line and no handler message.
                Log.e(TAG, "doInBackground() "
                        + e.getMessage());
            }
        }

        protected void readWaitNonBlock(byte[] buffer) throws IOException, InterruptedException {
            // Each read is appended to szFinalBuffer and counted. Before any
            // data arrives the loop ends only through exitForce, which leaves exitRead false, so
            // no result is delivered.
            boolean firstRead = true;
            // Reset after every non-empty read, so the 100 ms gap is measured from the latest
            // data, not the first.
            long startTime = 0;
            iTotalReadSize = 0;
            szFinalBuffer = new byte[0];
            do {
                int rin = connection.read(buffer);
                if (rin > 0) {
                    if (firstRead) {
                        firstRead = false;
                    }
                    startTime = System.currentTimeMillis();
                    // Grows by exactly rin: with 10 bytes held and 6 new, the array becomes 16 and
                    // the new bytes land at indices 10 to 15.
                    szFinalBuffer = Arrays.copyOf(szFinalBuffer, iTotalReadSize + rin);
                    System.arraycopy(buffer, 0, szFinalBuffer, iTotalReadSize, rin);
                    iTotalReadSize += rin;

                }
                // data stopped arriving for more than 100 ms after the first read
                if (!firstRead && rin <= 0) {
                    if (System.currentTimeMillis() - startTime > 100) {
                        exitRead = true;
                        return;
                    }
                }
                // Checked after each read returns, so a cancel is noticed only once
                // connection.read comes back.
                if (exitForce)
                    break;
            } while (true);

            // Reached only through the exitForce break.
            Log.d(TAG, "readWaitNonBlock=" + iTotalReadSize);
        }

        /**
         * Polls every 25 ms and sets exitRead once 100 ms have passed; an interrupted sleep ends
         * the loop through the catch.
         */
        class TimeChecker implements Runnable {
            final String TAG = "TimeChecker";
            /**
             * Captured when the object is built, so the 100 ms counts from construction, not from
             * run.
             */
            long startTime = System.currentTimeMillis();

            public void run() {
                boolean loop = true;
                while (loop) {
                    try {
                        long curTime = System.currentTimeMillis();
                        if (curTime - startTime > 100) {
                            exitRead = true;
                            loop = false;
                        }
                        Thread.sleep(25);
                    } catch (Exception e) {
                        Log.e(TAG, "run() :" + e.getMessage());
                        break;
                    }
                }
            }
        }
    }
}
