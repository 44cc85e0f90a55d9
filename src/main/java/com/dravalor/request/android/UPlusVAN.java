/*
 * Drives a device reached through an ESC/POS connection. Commands are wrapped in an ESC [ B frame
 * with STX, ETX and an XOR check byte, then queued on a RequestQueue. Replies are read from the
 * given DeviceConnection or, when there is none, through BlockingReadBleICR. startWatching stores
 * a user command and starts a worker thread that reads replies, splits them into length-prefixed
 * frames and posts them, or card-state codes, to the Handler; stopWatching turns bypass off, waits
 * for a reply in progress and stops the worker. The worker, the receive helpers and userRead share
 * szFinalBuffer, readsize, isERR and isExit, and setHandler must be called before watching starts.
 */
package com.dravalor.request.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dravalor.jpos.command.ESCPOS;
import com.dravalor.jpos.request.BlockingReadBleICR;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.jpos.request.TimeOutStripe;
import com.dravalor.port.android.DeviceConnection;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPortConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class UPlusVAN {
	
	/**
	 * Shared instance handed out by getInstance; the public constructor does not set it.
	 */
	private static UPlusVAN uPlusVAN = null;
	private ESCPOS escpos;
	private RequestQueue requestQueue;

	String TAG = "UPlusVAN";
	/**
	 * Debug switch: when false, the Log.d calls guarded by it are skipped, including the hex dumps
	 * built by getHexString.
	 */
	private static final boolean 	D = false;
	private static final boolean 	dD = false;
	
	private Handler handler;
	public static final String errorMsg = "ErrorMsg";
	public static final String rawData = "RawData";
	public static final String rawDataSize = "RawDataSize";
	public static final String track1 = "track1";
	public static final String track2 = "track2";
	public static final String track3 = "track3";
	private String hexData;

	/**
	 * Read timeout in milliseconds, 10000 unless setTimeOut changes it; USB reads use it directly,
	 * while BLE reads and TimeOutStripe add 3000 ms to it.
	 */
	private int totalStripeTimeout;
	
	private int iTotalReadSize = 0;
	private boolean bBypassEnabled = false;
	private byte[] szUserCommand;
	private int szUserCommandLen;
	private Thread icrThread;
	private Thread vanThread;
	/**
	 * Queued by setBypass as they are, without the ESC [ B framing; they differ only in the last
	 * byte, 0x01 to enable and 0x00 to disable.
	 */
	private byte[] enableICRCmd = { 0x1b, 0x5b, 0x49, 0x01 };
	private byte[] disableICRCmd = {0x1b, 0x5b, 0x49, 0x00 };
	private DeviceConnection connection;
	/**
	 * Volatile because the worker thread polls it in readWaitNonBlock while startICRTask and
	 * killICRTask set it from the calling thread.
	 */
	private volatile boolean exitForce;
	/**
	 * Scratch reply buffer reallocated at 2062 bytes by each send or receive helper; SendRecvCmd
	 * passes it to zepePG_SendReceive to fill, while RecvCmd checks szFinalBuffer instead.
	 */
	private byte[] szRep;
	/**
	 * Last reply taken by zepePG_Receive or readWaitNonBlock; the frame splitters in
	 * MSRReaderThread consume it from the front and userRead copies it out.
	 */
	private byte[] szFinalBuffer;
	
	/**
	 * Byte count of the reply gathered by the latest receive; the worker's frame-splitting loops
	 * count it down to zero.
	 */
	private int readsize = 0;
	/**
	 * Set by any read that takes an error or retry path; the worker's BLE branch clears it when it
	 * starts, so it can still be true after a later read in that branch succeeds.
	 */
	private boolean isERR = false;
	/**
	 * Starts true and is set true by the worker while it waits on a reply; stopWatching uses it to
	 * decide whether to queue a status request and wait before stopping the worker.
	 */
	boolean isExit = true;
		
	/**
	 * Used only by getInstance: connection stays null, so readByteData takes the BLE path and the
	 * receive loops start a TimeOutStripe thread for each read.
	 */
	private UPlusVAN() {

		totalStripeTimeout = 10000;
		escpos = new ESCPOS();
	    requestQueue = RequestQueue.getInstance();
	}
	
	/**
	 * Sends through the connection's own queue and reads from the connection itself; the object
	 * made here is separate from the getInstance singleton.
	 */
	public UPlusVAN(DeviceConnection connection) {
		
		totalStripeTimeout = 10000;
		escpos = new ESCPOS();
		requestQueue = connection.getQueue();
		this.connection = connection;
	}
	
	/**
	 * Records the mode in bBypassEnabled and always returns 0; nothing waits for the device to
	 * acknowledge the queued command.
	 */
	private int setBypass(boolean bBypassMode) {

		if (bBypassMode) {
			requestQueue.addRequest(enableICRCmd);
			bBypassEnabled = true;
		}
		else {
			requestQueue.addRequest(disableICRCmd);
			bBypassEnabled = false;
		}
		return 0;
	}

	public void setTimeOut(int milliTime) {
		
		totalStripeTimeout = milliTime;
	}
	
	public long getTimeOut() {
		
		return totalStripeTimeout;
	}
	
	/**
	 * Lazily creates the connection-less instance on the first call and returns the same one until
	 * releaseInstance clears it.
	 */
	public static UPlusVAN getInstance() {
        if(uPlusVAN == null) {
        	uPlusVAN = new UPlusVAN();
        }
        return uPlusVAN;
    }
	
	/**
	 * Only drops the static reference; running threads and queued requests are left as they are.
	 */
	public void releaseInstance() throws InterruptedException {
		
		uPlusVAN = null;		
	}
	
	/**
	 * Keeps its own copy of the command, so later changes to the caller's array do not reach the
	 * worker; any running worker is stopped and replaced by startICRTask. Always returns 0.
	 */
	public int startWatching(byte[] command) throws InterruptedException, IOException {

		szUserCommand = new byte[command.length];
		szUserCommandLen = command.length;
		System.arraycopy(command, 0, szUserCommand, 0, szUserCommandLen);

		startICRTask();
		
		return 0;
	}
	
	public void stopWatching() throws InterruptedException {
		
		// A zero length makes a worker that has not yet reached the user-command step post message
		// 11 instead.
		szUserCommandLen = 0;
		
		setBypass(false);
		// handler must have been set through setHandler, otherwise this call throws
		// NullPointerException.
		handler.sendEmptyMessage(8);
		
		// While a reply is awaited, a status request is queued and the stop waits 200 ms, plus 300
		// ms more if isExit is still true.
		if(isExit) {			
			sendPrinterStatus();					
			Thread.sleep(200);	
			if(isExit) {
				Thread.sleep(300);
			}
		}					
			
		killICRTask();
		
		// Gives the interrupt from killICRTask time to take effect before the BLE timeout thread,
		// if any, is interrupted too.
		Thread.sleep(200);
		if (vanThread != null && vanThread.isAlive()) {
			vanThread.interrupt();
		}
	}

	public void setHandler(Handler handler) {
				
		this.handler = handler;
	}
	
	public Handler getHandler(){
		
		return this.handler;
	}
	
	/**
	 * Frames the command with SendCmd; if no worker thread is alive, bypass is enabled first so
	 * the device passes the frame on. Always returns 0.
	 */
	public int userWrite(byte[] userCommand) {

		try {
			
			if (icrThread != null && icrThread.isAlive()) {
				SendCmd(userCommand, userCommand.length);		
			}
			else {
				setBypass(true);
				SendCmd(userCommand, userCommand.length);		
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public int userWrite(byte[] userCommand, boolean bBypass) {

		// With bBypass true the bytes are queued raw, without the ESC [ B framing; otherwise this
		// behaves like the single-argument userWrite.
		if (bBypass) {
			if (icrThread != null && icrThread.isAlive()) {
				requestQueue.addRequest(userCommand);
			}
			else {
				setBypass(true);
				requestQueue.addRequest(userCommand);
			}
		}
		else {
			try {
				if (icrThread != null && icrThread.isAlive()) {
					SendCmd(userCommand, userCommand.length);		
				}
				else {
					setBypass(true);
					SendCmd(userCommand, userCommand.length);		
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}

	/**
	 * userData must hold the whole reply, or the copy throws ArrayIndexOutOfBoundsException; the
	 * result is the reply length or the negative code from RecvCmd.
	 */
	public int userRead(byte[] userData) {
		
		int rINT = 0;
		int usiLen;
		
		setBypass(true);
		
		try {
			rINT = RecvCmd();
			// Failure turns bypass back off; on success bypass is left enabled.
			if (rINT != 0) {
				setBypass(false);
				return rINT;
			}
			
			for (usiLen = 0; usiLen < szFinalBuffer.length; usiLen++) {
				userData[usiLen] = szFinalBuffer[usiLen]; 
			}
			rINT = szFinalBuffer.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return rINT;
	}
	
	public void setExitForce(boolean exit) throws InterruptedException {
		exitForce = exit;
	}
	
	
	/**
	 * Sets exitForce, allows 300 ms for the read loop to notice, then interrupts; returns whether
	 * a live worker was found.
	 */
	private boolean killICRTask() throws InterruptedException {
		
		if (icrThread != null && icrThread.isAlive()) {
			setExitForce(true);
			Thread.sleep(300);
			icrThread.interrupt();
			return true;
		}
		return false;
	}	
	
	/**
	 * Stops any live worker the same way killICRTask does, then clears exitForce so the new worker
	 * does not see the old stop request.
	 */
	private void startICRTask () {
		
		try {
			if (icrThread != null && icrThread.isAlive()) {
				setExitForce(true);
				Thread.sleep(300);
				icrThread.interrupt();
				icrThread = null;
			}
			setExitForce(false);
			icrThread = new Thread (new MSRReaderThread());
			icrThread.start();		
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Queues the ESC/POS DLE EOT status query with parameter 1, passing false as the second
	 * argument of addRequest.
	 */
	private void sendPrinterStatus() {
		
		requestQueue.addRequest(escpos.DLE_EOT(1), false);
	}
	
	/*
	 * Convert a byte value to Hex value
	 * @param msb - to return the MSB or LSB
	 * @return it returns a Hex decimal value
	 */
	private char uplow(byte c, boolean msb){
	  // Works on the unsigned value: (byte)0xAF is -81 and becomes 175, giving 10 ('A') for the
	  // high nibble and 15 ('F') for the low one.
	  int d = c;
	  char rval = 0;
	  if(d < 0)
	    d+=256;
	  if(msb)
	    d /= 16;
	  else
	    d%= 16;
	  if(d > 9)
	  {
	    switch(d)
	    {
	      default:
	        break;
	      case 10: rval='A'; break;
	      case 11: rval='B'; break;
	      case 12: rval='C'; break;
	      case 13: rval='D'; break;
	      case 14: rval='E'; break;
	      case 15: rval='F'; break;
	    }
	  }
	  else
	    rval = (char)(d + '0');

	  return(rval);
	}
	
	/**
	 * Convert Byte array to Hex String 
	 * @param buffer - byte array
	 * @param len - size of to be converted
	 * @return it will return a converted hex value of byte array
	 */	
	private String getHexString(byte[] buffer, int len)
	{
    	StringBuffer sb = new StringBuffer();
    	for(int i=0; i<len; i++) {
    		// At i = 0 and every 16 bytes both checks add a line break, at the other multiples of
    		// 8 only one, so output comes in 8-byte lines with a blank line between 16-byte
    		// blocks.
    		if(i % 8 == 0) {
    			sb.append("\r\n");
    		}
    		if(i%16 == 0) {
    			sb.append("\r\n");
    		}
    		sb.append(uplow(buffer[i], true));
    		sb.append(uplow(buffer[i], false));
    		sb.append(" ");
    	}
    	return sb.toString();
	}
	
	private int CheckResponse(byte[] pszCmd) throws UnsupportedEncodingException
	{       
	    // Accepts a reply only when it starts with STX (0x02); returns -1 otherwise.
	    if(pszCmd[0] != 0x02)
	        return -1;
	        
	    return 0;
	}
	
	private int SendCmd(byte[] pszCmd, int ucLgcmd) throws UnsupportedEncodingException
	{
		int siRet = 0;

		szRep = new byte[2062];
		
		siRet = zepePG_Send(ucLgcmd, pszCmd);
		
	    return(siRet);
	}
		
	/**
	 * Sends a frame and waits for the reply: -1 when nothing complete came back, -2 for the
	 * two-byte reply FD FE, otherwise the result of CheckResponse.
	 */
	private int SendRecvCmd(byte[] pszCmd, int ucLgcmd) throws UnsupportedEncodingException
	{
	    int first = 0;
	    int second = 0;
		int siRet = 0;

		szRep = new byte[2062];
		
		siRet = zepePG_SendReceive(ucLgcmd, pszCmd, szRep);
		
	    if ( siRet > 0 )
	    {
	        if (  siRet == 2 )   
	        {
	        	first = szRep[0] & 0xff; 
	            second = szRep[1] & 0xff;
	            
	            if ( first == 0xFD && second == 0xFE )
	                {
	                return -2;
	                }
	        }
	        return(CheckResponse(szRep));
	    }
	    else
	    {
	        return(-1);
	    }
	}
	
	/**
	 * Returns -3 when zepePG_Receive yields nothing, including when it is interrupted, -2 for a
	 * two-byte FD FE reply, and otherwise CheckResponse on szFinalBuffer.
	 */
	private int RecvCmd() throws UnsupportedEncodingException
	{
		int first = 0;
		int second = 0;
		int siRet = 0;

		szRep = new byte[2062];
		
		try {
			siRet = zepePG_Receive(szRep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	    if ( siRet > 0 )
	    {
	        if (  siRet == 2 )   
	        {
	            // Reads szFinalBuffer because zepePG_Receive stores accepted replies there,
	            // including replies of four bytes or fewer.
	            first = szFinalBuffer[0] & 0xff;
	            second = szFinalBuffer[1] & 0xff;
	            
	            if ( first == 0xFD && second == 0xFE )
	            {
	                return -2;
	            }
	        }
	        return(CheckResponse(szFinalBuffer));
	    }
	    else
	    {
	        return(-3); 
	    }
	}
	
	private int zepePG_SendReceive(int uiCommandLen, byte[] ucCommand, byte[] ucReaderResponse) 
	{
			
		// A length of 0 means the whole command array is sent.
		if (uiCommandLen == 0) uiCommandLen = ucCommand.length;
		
		// Frame layout: ESC [ B, two length bytes, STX, command, ETX and a check byte, so 8 bytes
		// beyond the command.
		byte[] ucToPrinterBuffer = new byte[uiCommandLen + 8];
		byte[] ucFromPrinterBuffer = new byte[2062];
		byte[] ucResponse = new byte[2062];
		
		int usiLen = 0;
		int rsize = 0; 		
		int totalsize = 0; 
		boolean bUnknownSyntax = true;
		
		// Send Command
		ucToPrinterBuffer[0] = 0x1b;
		ucToPrinterBuffer[1] = 0x5b;
		ucToPrinterBuffer[2] = 0x42;
		// The length counts STX, ETX and the check byte along with the command: a 3-byte command
		// gives 6, stored as 0x00 0x06.
		ucToPrinterBuffer[3] = (byte) ((uiCommandLen + 3) / 256);
		ucToPrinterBuffer[4] = (byte) ((uiCommandLen + 3) % 256);
		ucToPrinterBuffer[5] = 0x02;					// STX			
		
		//Build Command
		for (usiLen = 0; usiLen < uiCommandLen; usiLen++) 
		{
			ucToPrinterBuffer[usiLen + 6] = ucCommand[usiLen];
		}
		int usiLoop = 0;
		ucToPrinterBuffer[uiCommandLen + 6] = 0x03;			// ETX
		// XORs the command bytes and ETX, but not STX, into the last byte, which starts at 0 in
		// the new array; for D7 00 04 the result is D7^00^04^03 = D0.
		for (usiLoop = 0; usiLoop < (uiCommandLen+1); usiLoop++)  
		{
			ucToPrinterBuffer[uiCommandLen + 7] = (byte) (ucToPrinterBuffer[usiLoop + 6] ^ ucToPrinterBuffer[uiCommandLen + 7]);
		}				
		if (D) Log.d(TAG, "ucToPrinterBuffer :" + getHexString(ucToPrinterBuffer, ucToPrinterBuffer.length));  //dbg
	
		requestQueue.addRequest(ucToPrinterBuffer);			

		try{
		
			readsize = 0;

			// Up to five reads, each after 500 ms; only a non-STX reply that is neither a full
			// frame nor has STX in its second byte keeps the loop going.
			for(int loop=0; loop< 5; loop++) {
			
				Thread.sleep(500);
	
				// Without a connection a TimeOutStripe thread runs during the read and is
				// interrupted as soon as readByteData returns.
				if(connection==null) {
					vanThread = new Thread(new TimeOutStripe(null, totalStripeTimeout + 3000));
					vanThread.start();
				}
			
				int rv = readByteData(ucFromPrinterBuffer);
			
				if(vanThread != null && vanThread.isAlive()) {
					vanThread.interrupt();				
				}		
			
				// A failed read, or a connection type readByteData does not handle (it returns
				// -1), ends the exchange at once.
				if(rv<0) {				
					isExit = false;				
					return -1;
				}

				System.arraycopy(ucFromPrinterBuffer, 0, ucResponse, totalsize, rv);
				totalsize += rv;
				readsize = totalsize;					
			
				// Four bytes or fewer cannot hold the length field and a payload, so this is
				// treated as an error.
				if(totalsize <= 4){
					isExit = false;				
					isERR = true;
					break;
				}
				// Bytes 2 and 3 hold the frame length, big-endian, counting from byte 2 to the
				// end; the full reply is that value plus 2.
				rsize = (ucResponse[2] & 0xff) * 256 +	(ucResponse[3] & 0xff);
				
				if(ucResponse[0] == 0x02) {
					
					// Complete when the length matches and the byte before the check byte is ETX:
					// 02 D8 00 05 31 03 xx gives rsize 5, readsize 7 and ETX at index 5.
					if(readsize == rsize + 2 && ucResponse[readsize - 2] == 3) {					
						szFinalBuffer = new byte[readsize];
						for(usiLen=0; usiLen<readsize; usiLen++) {
							szFinalBuffer[usiLen] = ucResponse[usiLen];
						}				
						
						bUnknownSyntax = false;		
						isExit = false;			
						break;
					}				
				
					else {
						isExit = false;				
						isERR = true;
						break;
					}				
				}				
				else {					
					
					//Check raw or other command response
					if(readsize == rsize + 2 ){						
						isExit = false;				
						isERR = true;
						break;
					}
					else if(ucResponse[1] == 0x02 ) {
						isExit = false;				
						isERR = true;
						break;
					}
					else {					
						// keep reading and retry
						isExit = false;				
						isERR = true;
					}				
				}
			}
		} 
		catch (Exception e) {
			// Any exception, including an overflow of the 2062-byte response buffer, ends with -1.
			isExit = false;				
			isERR = true;
			return -1;
		}	
				
		// Only a complete STX frame is copied to the caller; ucReaderResponse must be at least
		// readsize long.
		if(!bUnknownSyntax){	
	
			for(usiLen=0; usiLen<readsize; usiLen++){
				ucReaderResponse[usiLen] = ucResponse[usiLen];
			}							
			
			if(D) Log.d(TAG, "zepePG_SendRecv Read Length = " + readsize);  //dbg
			return readsize;
		}
		
		else {							
			isExit = false;				
			isERR = true;
			return -1;	
		}
	}

	/**
	 * Builds the same frame as zepePG_SendReceive, accumulating the check byte in a local, then
	 * queues it and returns 0 without waiting for a reply.
	 */
	private int zepePG_Send(int uiCommandLen, byte[] ucCommand) {

		if (uiCommandLen == 0) uiCommandLen = ucCommand.length;

		byte[] ucToPrinterBuffer = new byte[uiCommandLen + 8];
		int usiLen = 0;
		int usiLoop = 0;
		byte ucBCC = 0x00;

		// Send Command
		ucToPrinterBuffer[0] = 0x1b;
		ucToPrinterBuffer[1] = 0x5b;
		ucToPrinterBuffer[2] = 0x42;
		ucToPrinterBuffer[3] = (byte) ((uiCommandLen + 3) / 256);
		ucToPrinterBuffer[4] = (byte) ((uiCommandLen + 3) % 256);
		ucToPrinterBuffer[5] = 0x02;					// STX			
		
		//Build Command
		for (usiLen = 0; usiLen < uiCommandLen; usiLen++) 
		{
			ucToPrinterBuffer[usiLen + 6] = ucCommand[usiLen];
		}
		ucToPrinterBuffer[uiCommandLen + 6] = 0x03;			// ETX
		for (usiLoop = 0; usiLoop < (uiCommandLen+1); usiLoop++)  
		{
			ucBCC = (byte) (ucToPrinterBuffer[usiLoop + 6] ^ ucBCC);
		}				
		ucToPrinterBuffer[uiCommandLen + 7] = ucBCC;

		if (D) Log.d(TAG, "ucToPrinterBuffer :" + getHexString(ucToPrinterBuffer, ucToPrinterBuffer.length));  //dbg
		requestQueue.addRequest(ucToPrinterBuffer);			

		return 0;
	}
	
	/**
	 * Reads and checks a reply without sending anything; accepted replies go to szFinalBuffer and
	 * then to ucReaderResponse, and readsize is returned, otherwise -1.
	 */
	private int zepePG_Receive(byte[] ucReaderResponse) throws InterruptedException {

		byte[] ucFromPrinterBuffer = new byte[2062];
		byte[] ucResponse = new byte[2062];
		
		int usiLen = 0;
		int totalsize = 0; 
		boolean bUnknownSyntax = true;
		int rsize = 0;
		
		int retry =0 ;

		try
		{		
			readsize = 0;

			// Only the keep-reading branches reach retry++; every other outcome breaks, so there
			// are at most five reads, each after a 500 ms pause.
			while(retry < 5) {
			
				Thread.sleep(500);
	
				if(connection==null) {
					vanThread = new Thread(new TimeOutStripe(null, totalStripeTimeout + 3000));
					vanThread.start();
				}
			
				int rv = readByteData(ucFromPrinterBuffer);
			
				if(vanThread != null && vanThread.isAlive()) {
					vanThread.interrupt();				
				}		
			
				if(rv<0) {					
					isExit = false;
					return -1;
				}

				System.arraycopy(ucFromPrinterBuffer, 0, ucResponse, totalsize, rv);
				totalsize += rv;
				readsize = totalsize;	
				
				// Unlike zepePG_SendReceive, a reply of four bytes or fewer is accepted as a
				// result so RecvCmd can recognise FD FE, though isERR is still set.
				if(totalsize <= 4){
					szFinalBuffer = new byte[readsize];
					for(usiLen=0; usiLen<readsize; usiLen++) {
						szFinalBuffer[usiLen] = ucResponse[usiLen];
					}						
					bUnknownSyntax = false;
					isExit = false;				
					isERR = true;
					break;							
				}
				else {
					rsize = (ucResponse[2] & 0xff) * 256 +	(ucResponse[3] & 0xff);	
					
					// More bytes than one frame means several frames arrived together; they are
					// accepted as one buffer if it starts with STX and its second-to-last byte is
					// ETX, and the worker splits them later.
					if(totalsize > rsize + 2) {
						
						if(ucResponse[0] == 0x02) {							
	
							if(ucResponse[readsize - 2] == 3) {		
							
								szFinalBuffer = new byte[readsize];
								for(usiLen=0; usiLen<readsize; usiLen++) {
									szFinalBuffer[usiLen] = ucResponse[usiLen];
								}				

								isExit = false;			
								bUnknownSyntax = false;	
								break;
							}				
							else {								
								isExit = false;				
								isERR = true;
								break;
							}				
						}				
					}
					else {						
						if(ucResponse[0] == 0x02) {							
	
							if(readsize == rsize + 2 && ucResponse[readsize - 2] == 3) {		
							
								szFinalBuffer = new byte[readsize];
								for(usiLen=0; usiLen<readsize; usiLen++) {
									szFinalBuffer[usiLen] = ucResponse[usiLen];
								}				

								isExit = false;			
								bUnknownSyntax = false;	
								break;
							}				
							// a shorter reply is the start of a frame: the next pass reads the rest
							else if(readsize == rsize + 2) {								
								isExit = false;				
								isERR = true;
								break;
							}				
						}				
						else {					
							
							//Check raw or other command response
							if(readsize == rsize + 2 ){								
								isExit = false;				
								isERR = true;
								break;
							}
							else if(ucResponse[1] == 0x02 ) {
								isExit = false;				
								isERR = true;
								break;
							}
							else {					
								// keep reading and retry
								isExit = false;				
								isERR = true;
							}				
						}		
					}
				}
				retry++;
			}
		} 
		catch (Exception e) {
			isExit = false;				
			isERR = true;
			return -1;
		}	
				
		if(!bUnknownSyntax){	
	
			for(usiLen=0; usiLen<readsize; usiLen++){
				ucReaderResponse[usiLen] = szFinalBuffer[usiLen];
			}			
			if(D) Log.d(TAG, "zepePG_SendRecv Read Length = " + readsize);  //dbg
			return readsize;
		}
		else {			
			isExit = false;				
			isERR = true;
			return -1;						
		}
	}		
	
	/**
	 * Returns -1 for a connection that is neither WiFi nor USB, which the receive loops treat as a
	 * failed read.
	 */
	private int readByteData(byte[] buffer) throws IOException, InterruptedException {
			
		int readData = -1;
		
		if(connection == null) {
			// With no connection a new blocking BLE reader is made for every read, using the
			// timeout plus 3000 ms.
			BlockingReadBleICR blockingReadBleICR = new BlockingReadBleICR(totalStripeTimeout + 3000);
			readData = blockingReadBleICR.readData(buffer);	
		}
		else if(connection instanceof WiFiPortConnection) {
			readData = connection.readData(buffer);
		}
		else if(connection instanceof USBPortConnection) {		  	
			connection.setDevTimeout(totalStripeTimeout);
			readData = connection.readData(buffer);		
		}
		
		return readData;		
	}

	/**
	 * Worker started by startICRTask; run takes one of two branches depending on whether a
	 * connection was supplied, and ends when its reads finish or fail.
	 */
	class MSRReaderThread implements Runnable {		
		
		private boolean exitRead;
		/**
		 * Sets exitRead once more than 100 ms have passed since construction, checking every 25
		 * ms.
		 */
		class TimeChecker implements Runnable {
			final String TAG = "TimeChecker";	
			long startTime;
			public TimeChecker() {
		
				startTime = System.currentTimeMillis();
			}
			public void run() {			
				long curTime;
				boolean loop = true;
											
				while(loop) {
					try	{
						curTime = System.currentTimeMillis();

						if((curTime - startTime) > 100){										
							exitRead = true;
							loop = false;
						}
						Thread.sleep(25);
					} 	
					catch (Exception e) {
						Log.e(TAG, "run() :" + e.getMessage());
						break;
					}	
				}				
			}	
		}

		private final int bufSize = 512;		
		private boolean bCardInserted = false;
		
		public void run() {
			
			// readWaitNonBlock sets exitRead when data stops arriving, which tells the connection
			// branch that iTotalReadSize bytes are ready.
			exitRead = false;	
						
			try {
				boolean bStopIt = false;
				byte[] buffer = new byte[bufSize];
							
				if(connection!=null) {						
					readWaitNonBlock(buffer);				
					// what was read is split into frames and reported as the replies below are
					readsize = exitRead ? iTotalReadSize : 0;
					while (readsize > 0) {
						// Length of the frame at the front: its length field plus 2, e.g. 7 for 02
						// D8 00 05 ....
						int tmpPos = (szFinalBuffer[2] & 0xff) * 256 + (szFinalBuffer[3] & 0xff) + 2;
						// An STX frame whose second byte is 0xD8 carries the card state in byte 4:
						// 0x00 or 0x30 posts message 14, 0x01 or 0x31 posts message 3, and other
						// values post nothing.
						if(szFinalBuffer[0] == 0x02 && (szFinalBuffer[1] & 0xff) == 0xD8) {
							switch ( szFinalBuffer[4] )
							{
							case 0x00:
							case 0x30:
								handler.sendEmptyMessage(14);
								break;
							case 0x01:
							case 0x31:
								handler.sendEmptyMessage(3);
								break;
							default:
								break;
							}
						}
						else {
							// Any other frame is posted as message 6, with its bytes in a Bundle
							// set both as data and as obj, and arg1 holding iTotalReadSize.
							byte[] newData = new byte[tmpPos];
							System.arraycopy(szFinalBuffer, 0, newData, 0, tmpPos);
							Bundle cmdBundle = new Bundle();
							cmdBundle.putByteArray("ReceivedData", newData);
							cmdBundle.putInt("ReceivedDataSize", tmpPos);
							cmdBundle.putString("ErrorMsg", "None");
							Message msg = handler.obtainMessage();
							msg.what = 6;
							msg.setData(cmdBundle);
							msg.obj = cmdBundle;
							msg.arg1 = iTotalReadSize;
							handler.sendMessage(msg);
						}
						// Drops the posted frame so the next one starts at index 0.
						szFinalBuffer = Arrays.copyOfRange(szFinalBuffer, tmpPos, readsize);
						readsize = readsize - tmpPos;
					}
				}
				else {		
					// Without a connection the worker first queries the device with D7 00 04 in
					// bypass mode and acts on byte 4 of the reply.
					int rINT = 0;		
					byte[] checkICRcmd;

					isERR = false;
					checkICRcmd = new byte[3];
					checkICRcmd[0] = ( byte ) 0xD7;
					checkICRcmd[2] = 0x04;

					setBypass(true);					

					isExit = true;
					SendCmd(checkICRcmd, checkICRcmd.length);
					rINT = RecvCmd();
					isExit = false;
				
					// A -2 result posts message 13 and -3 posts 12; -1 turns bypass off without
					// posting anything, and the worker ends.
					if (rINT != 0) 	{		
						setBypass(false);
					
						if (rINT == -2) {
							if(D) Log.d(TAG, "UnknownSyntax");
							handler.sendEmptyMessage(13);
						} else if (rINT == -3) {
							if(D) Log.d(TAG, "ResponseError");
							handler.sendEmptyMessage(12);
						}
					}
					else 
					{  
						switch ( szFinalBuffer[4] )
						{
						case 0x00:
						case 0x30:
							// card not inserted
							handler.sendEmptyMessage(14);		
							bCardInserted = false;
							break;
						case 0x01:
						case 0x31:
							// card inserted
							handler.sendEmptyMessage(3);
							bCardInserted = true;
							break;
						default:
							break;
						}

						setBypass(true);

						isExit = true;
						// The command from startWatching is sent only if one is set; message 2 is
						// posted after it is queued and before its reply is read.
						if (szUserCommandLen > 0) {

							SendCmd(szUserCommand, szUserCommand.length);	

							handler.sendEmptyMessage(2);
													
							rINT = RecvCmd();
							isExit = false;
														
							if (rINT != 0)
							{		
								setBypass(false);

								if (rINT == -2) {
									if(D) Log.d(TAG, "UnknownSyntax");
									handler.sendEmptyMessage(13);				
								}
							}
							else 
							{
								// Message 4 is posted only if no read since this branch started
								// took an error or retry path; otherwise message 9 is posted and
								// nothing is split.
								if(!isERR) {								
									handler.sendEmptyMessage(4);								
									exitRead = true;
									isERR = false;

									int rsize = 0;
									int tmpPos = 0;
									// arg1 of every message 6 in this branch carries this value of
									// iTotalReadSize.
									int readSize = iTotalReadSize;		

									// split the received buffer into frames
									while (readsize > 0) {
										
										rsize = (szFinalBuffer[2] & 0xff) * 256 + (szFinalBuffer[3] & 0xff);		
										tmpPos = rsize + 2;
															
										if(szFinalBuffer[0] == 0x02 && (szFinalBuffer[1] & 0xff) == 0xD8) {
											switch ( szFinalBuffer[4] )
											{
											case 0x00:
											case 0x30:
												handler.sendEmptyMessage(14);		
												break;
											case 0x01:
											case 0x31:
												handler.sendEmptyMessage(3);
												break;
											default:
												break;
											}
										}
										else {		
											byte[] newData = new byte[tmpPos];
											System.arraycopy(szFinalBuffer, 0, newData, 0, tmpPos);	
								
											Bundle cmdBundle = new Bundle();		
											cmdBundle.putByteArray("ReceivedData", newData);
											cmdBundle.putInt("ReceivedDataSize", tmpPos);
											cmdBundle.putString("ErrorMsg", "None");
																
											Message msg = handler.obtainMessage();
											msg.what = 6;
											msg.setData(cmdBundle);
											msg.obj = cmdBundle;
											msg.arg1 = readSize;
																
											handler.sendMessage(msg);
										}
										// Shifts the remaining bytes down in place so the next
										// frame starts at index 0.
										int k = 0;
										for (int i=tmpPos; i<readsize; k++, i++) {
											szFinalBuffer[k] = szFinalBuffer[i];						
										}							
										readsize = readsize - tmpPos;																
									}
									
									setBypass(true);					
								
									isExit = true;
									// Keeps receiving and splitting further replies until RecvCmd
									// returns non-zero; bStopIt stays false, so that failure is
									// the only way out.
									while(!bStopIt) {
										isExit = true;
										rINT = RecvCmd();
										isExit = false;
															
										if (rINT != 0)	{
											setBypass(false);
											
											if (rINT == -2) {
												if(D) Log.d(TAG, "UnknownSyntax");
												handler.sendEmptyMessage(13);
											} else if (rINT == -3) {
												if(D) Log.d(TAG, "ResponseError");
												handler.sendEmptyMessage(12);
											}
											break;					
										}									
										else {																	
								
											setBypass(true);					
							
											readSize = iTotalReadSize;

											while (readsize > 0) {
												rsize = (szFinalBuffer[2] & 0xff) * 256 + (szFinalBuffer[3] & 0xff);		
												tmpPos = rsize + 2;
												
												if(szFinalBuffer[0] == 0x02 && (szFinalBuffer[1] & 0xff) == 0xD8) {
													switch ( szFinalBuffer[4] )
													{
													case 0x00:
													case 0x30:
														handler.sendEmptyMessage(14);		
														break;
													case 0x01:
													case 0x31:
														handler.sendEmptyMessage(3);
														break;
													default:
														break;
													}
												}
												else {				
													byte[] newData = new byte[tmpPos];
													System.arraycopy(szFinalBuffer, 0, newData, 0, tmpPos);	
										
													Bundle cmdBundle = new Bundle();		
													cmdBundle.putByteArray("ReceivedData", newData);
													cmdBundle.putInt("ReceivedDataSize", tmpPos);
													cmdBundle.putString("ErrorMsg", "None");
																		
													Message msg = handler.obtainMessage();
													msg.what = 6;
													msg.setData(cmdBundle);
													msg.obj = cmdBundle;
													msg.arg1 = readSize;
																			
													handler.sendMessage(msg);
												}
												int k = 0;
												for (int i=tmpPos; i<readsize; k++, i++) {
													szFinalBuffer[k] = szFinalBuffer[i];						
												}							
												readsize = readsize - tmpPos;																
											}
										}																					
									}									
								
									setBypass(false);					
								}
								else {
									handler.sendEmptyMessage(9);				
								}
							}							
						}
						else {							
							// With no user command, bypass is turned off and message 11 is posted.
							setBypass(false);	
							handler.sendEmptyMessage(11);		
						}
					}
				} 
			} catch(Exception e) {	
				// Any exception in either branch only turns bypass off; no message is posted.
				setBypass(false);
			}
		}
		
		/**
		 * Collects data for the connection branch of run; it resets iTotalReadSize and
		 * szFinalBuffer first, so each call starts with an empty result.
		 */
		protected void readWaitNonBlock(byte[] buffer) throws IOException, InterruptedException {
			
			boolean firstRead = true;
			long startTime = 0;
			iTotalReadSize = 0;
			szFinalBuffer = new byte[0];
			int rin = 0;
	
			// Each read is appended to szFinalBuffer and counted in iTotalReadSize. Before
			// the first data this waits until exitForce is set; after it,
			// 100 ms without data ends the read.
			do {	    	
				rin = connection.read(buffer);
				
				if(rin > 0) {	
					if(firstRead) {
						firstRead = false;	
					}
			    	startTime = System.currentTimeMillis();
			    	// Grows szFinalBuffer by exactly rin bytes each time; startTime marks the
			    	// latest data, so the 100 ms quiet period starts over.
			    	szFinalBuffer = Arrays.copyOf(szFinalBuffer, iTotalReadSize + rin);
			    	System.arraycopy(buffer, 0, szFinalBuffer, iTotalReadSize, rin);
					iTotalReadSize += rin;
		    	}
				if(!firstRead) {
					if(rin<=0)  {
						if((System.currentTimeMillis() - startTime) > 100) {						
							exitRead = true;
							return;
						}
					}
				}
			} while(!exitForce);
			
			// Reached only when exitForce ends the wait; run then treats the read as empty because
			// exitRead is still false.
			Log.d(TAG, "readWaitNonBlock=" + iTotalReadSize);
		}
	}
}
