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

/**
 * Gateway for accessing Dravalor Pin Pad 
 *
 */
public class UPlusPG{
	private static final boolean D = false;
	/** Track1 data. */
	public static final String track1 = "track1";
	/** Track2 data. */
	public static final String track2 = "track2"; 
	/** Track3 data. */
	public static final String track3 = "track3";
	/** Raw data. */
	public static final String rawData = "RawData";
	/** Size of raw data. */
	public static final String rawDataSize = "RawDataSize";
	/** Description of the error. */
	public static final String errorMsg = "ErrorMsg";
	
	private static UPlusPG uPlusPG;

	String TAG = "standardPG";

	private DeviceConnection connection;
	private Handler handler;
	private volatile boolean exitForce;
	private Thread   icrThread; 
	private Thread   tThread;
	
	private int totalStripeTimeout = 10000;
	private int iTotalReadSize = 0;
	private boolean bBypassEnabled = false;
	
	private byte[]  Track2Data;
	private int     Track2DataLen;
	private byte[]  encodedData;
	private String  track2String;
	
	private byte[] enableICRCmd  = {0x1b, 0x5b, 0x49, 0x01};
	private byte[] disableICRCmd = {0x1b, 0x5b, 0x49, 0x00};
	
	private byte[]  szFinalBuffer;
	private int     readsize = 0;
	
	private boolean isICR = true;
	private boolean isERR = false;
	private int errCode = 0;
	private byte[] szRep;
	private int PRE_HEAD_SIZE = 7;
	
	private int startPos;
	private int removeLen;
	
	boolean  isExit = true;
	
	private ESCPOS escpos;
	private RequestQueue requestQueue;
	
	private UPlusPG(){
		escpos = new ESCPOS();
		requestQueue = RequestQueue.getInstance();
	}
	/**
	 * Constructor of the class.
	 * @param connection Connection stream
	 */
	public UPlusPG(DeviceConnection connection){
		this.escpos = new ESCPOS();
		// Commands are queued on the connection's own request queue.
		this.requestQueue = connection.getQueue();
		this.connection = connection;
	}
	
	
	/**
	 * Set the payment gateway process as BYPASS mode or Normal mode.
	 * @param bBypassMode BYPASS mode(true) or Normal mode(false).
	 * @return Returns 0.
	 */
	private int setBypass(boolean bBypassMode){
		
		if(bBypassMode){
			requestQueue.addRequest(enableICRCmd);
			bBypassEnabled = true;
		}else{
			requestQueue.addRequest(disableICRCmd);
			bBypassEnabled = false;
		}
		return 0;
	}
	
	/**
	 * Sets the timeout of retrieving ICR data from pin-pad.
	 * @param milliTime timeout(milliseconds).
	 */
	public void setTimeOut(int milliTime){
		totalStripeTimeout = milliTime;
	}
	
	/**
	 * Gets the timeout of retrieving ICR data from pin-pad.
	 * @return timeout(milliseconds).
	 */
	public long getTimeOut(){
		return totalStripeTimeout;
	}
	/**
	 * Returns the instance of UPlusPG.
	 * @return Instance of UPlusPG.
	 */
	public static UPlusPG getInstance(){
		// An instance made through the private constructor has no connection, so its reads go
		// through BlockingReadICR and the TimeOutStripe watchdog.
		if(uPlusPG==null){
			uPlusPG = new UPlusPG();
			
		}
		return uPlusPG;
	}
	
	/**
	 * Deallocates the reference of this class.
	 * @throws InterruptedException
	 */
	public void releaseInstance() throws InterruptedException{
		uPlusPG = null;
	}
	
	/**
	 * Starts a thread that reads data from Zepe pin-pad.
	 * @return If the method succeeded, the return value is 0.
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public int startWatching() throws InterruptedException, IOException{
		startICRTask();
		return 0;
	}
	
	/**
	 * Stops the thread that reads data from Zepe pin-pad.
	 * @throws InterruptedException
	 */
	public void stopWatching() throws InterruptedException{
		boolean bSendCancel=false;
		
		// The extra 300 ms applies only if the pending read has still not returned after the
		// status request.
		if(isExit){
			bSendCancel=true;
			sendPrinterStatus();	//force printer to exit ICR mode
			Thread.sleep(200);
			if(isExit) Thread.sleep(300);
		}
		
		killICRTask();
		Thread.sleep(200);
		if(tThread!=null){
			if(tThread.isAlive()) tThread.interrupt();
		}
		
		// The cancel goes out only if a request was pending when stopWatching began.
		if(bSendCancel){
			try {
				SendCancel();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// Message 8 reports the stop. The handler must have been set through setHandler before
		// this call, or it throws.
		handler.sendEmptyMessage(8);
	}
	
	/**
	 * Sets the handler of activity to receive messages from this class.
	 * @param handler The handler of the activity.
	 * @see android.os.Handler
	 */
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	/**
	 * Returns the handler of the activity.
	 * @return Handler of the activity.
	 */
	public Handler getHandler(){
		return handler;
	}
	
	/**
	 * Sends user command to Zepe pin-pad.
	 * If you send the command using this method, there is no guarantee about the successful arrival of the command.
	 * @param userCommand Command to send to Zepe
	 * @return Returns 0.
	 */
	public int userWrite(byte[] userCommand){
		return zepePG_Send(userCommand.length, userCommand);
	}
	
	/**
	 * Sends user command to Zepe pin-pad.
	 * If you send the command using BYPASS message(the second parameter is true), there is no guarantee about the successful arrival of the command.
	 * If you send the command without BYPASS mode, the data is sent to the printer.
	 * @param userCommand Command to send to Zepe
	 * @return Returns 0.
	 */
	public int userWrite(byte[] userCommand, boolean bBypass){
		int rtn = 0;
		
		if (bBypass)
			requestQueue.addRequest(userCommand);
		else
			rtn = zepePG_Send(userCommand.length, userCommand);
			
		return rtn;
	}
	
	
	/**
	 * Reads data from Zepe to the byte array.
	 * @param userData Byte array buffer.
	 * @return size of data.
	 */
	public int userRead(byte[] userData){
		// Replies are at most 2062 bytes. userData must be at least as long as the returned size,
		// and nothing is copied when -1 is returned.
		byte[] ucResponse = new byte[2062];
		
		int size = zepePG_Receive(ucResponse);
		int usiLen=0;
		for(usiLen=0;usiLen<size;usiLen++){
			userData[usiLen] = ucResponse[usiLen];
		}
		return size;
	}
	
	
	
	/**
	 * Exits the thread.
	 * Users don't need to use this method.
	 * @param exit
	 * @throws InterruptedException
	 */
	public void setExitForce(boolean exit) throws InterruptedException{
		exitForce = exit;
	}
	
	
	/**
	 * Returns the size of card information.
	 * @return Size of card information(Track2Data)
	 * @throws InterruptedException
	 */
	public int getCardLength() throws InterruptedException{
		if (Track2DataLen>0)
			return Track2DataLen;
		else
			return 0;
	}
	
	/**
	 * Returns the plain card number.
	 * @return Plain card number.
	 * @throws InterruptedException
	 */
	public String getDisplayCardNumber() throws InterruptedException{
		if (Track2DataLen>0)
			return track2String;
		else
			return null;
	}
	
	
	/**
	 * Return the encoded card information data. 
	 * @return Encoded card information data.
	 * @throws InterruptedException
	 */
	public byte[] getRsaEncryptTrack2() throws InterruptedException{
		if (Track2DataLen>0)
			return encodedData;
		else
			return encodedData;
	}
	
	
	/**
	 * Initialize ICR data.
	 * 0 is always returned.
	 * @return Returns 0.
	 * @throws InterruptedException
	 */
	public int loadDevice() throws InterruptedException{
		int i;
		// Buffers are zeroed only when a track-2 length is stored, but the length is reset in
		// every case.
		if (Track2DataLen>0){
			if(!track2String.isEmpty()) track2String = null;
		}
		if (Track2DataLen>0){
			if(Track2Data.length>0){ 
				for(i=0;i<Track2Data.length;i++){
					Track2Data[i]= 0;
				}
			}
			
			if(encodedData.length>0){
				for(i=0;i<encodedData.length;i++){
					encodedData[i]= 0;
				}
			}
			
		}
		Track2DataLen=0;
		
		return 0;
	}
	
	/**
	 * Clears the memories that store ICR data.
	 * 0 is always returned.
	 * @return Returns 0.
	 * @throws InterruptedException
	 */
	public int destoryDevice() throws InterruptedException{
		int i;
		if (Track2DataLen>0){
			if(!track2String.isEmpty()) track2String = null;
		}
		if (Track2DataLen>0){
			if(Track2Data.length>0){ 
				for(i=0;i<Track2Data.length;i++){
					Track2Data[i]= 0;
				}
			}
			
			if(encodedData.length>0){
				for(i=0;i<encodedData.length;i++){
					encodedData[i]= 0;
				}
			}
			
		}
		Track2DataLen=0;
		
		return 0;
	}
	
	/**
	 * Stops the working thread.
	 * @return True if a running thread was stopped, otherwise False.
	 * @throws InterruptedException
	 */
	private boolean killICRTask() throws InterruptedException{
		boolean rtn=false;
		
		if(icrThread!=null){
			if(icrThread.isAlive()){
				rtn = true;
				// exitForce ends the readWaitNonBlock loop, and the 300 ms pause lets the loop see
				// it before the thread is interrupted.
				setExitForce(true);
				Thread.sleep(300);
				icrThread.interrupt();
			}
		}
		
		return rtn;
		
	}
	/**
	 * Creates a MSRReaderThread instance and start that work thread. 
	 */
	private void startICRTask(){
		try {
			// exitForce is cleared before the thread starts, otherwise a previous stop would end
			// the new read loop immediately.
			setExitForce(false);
			icrThread = new Thread(new MSRReaderThread());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		icrThread.start();
	}
	
	private void SendCancel() throws UnsupportedEncodingException{
		int rINT;
		
		setBypass(true);
		
		//CMD_CANCEL 
		byte[] sendbuff2 = {0x36, 0x32};	
		
		rINT = SendRecvCmd(sendbuff2, sendbuff2.length);
		
		if(rINT!=0) {
			setBypass(false);
		}
		setBypass(false);
	}

	
	private void sendPrinterStatus(){
		requestQueue.addRequest(escpos.DLE_EOT(1), false);
	}
	
	
	/**
	 * Both parameters are ignored, and the bundle is built from the fields filled by the reader
	 * thread. Track 2 is decoded with the platform default charset.
	 */
	private Bundle parsingICRData(byte[] rawData, int readSize){
		Bundle bundle = new Bundle();
		track2String = new String(Track2Data);
		bundle.putString("Track2Data", track2String);
		bundle.putInt("Track2DataSize", Track2DataLen);
		bundle.putByteArray("EncryptedData", encodedData);
		bundle.putInt("EncryptedDataSize", encodedData.length);
		bundle.putString("ErrorMsg", "None");
		
		return bundle;	
	}
	
	private char uplow(byte c, boolean upper){
		
		int d = c;
		char rval = 0;
		
		// Bytes are signed in Java, so adding 256 maps -128..-1 to 128..255. For example, 0xAF
		// (-81) becomes 175, giving 'A' and 'F'.
		if (d < 0) d += 256;  // 2의 보수 체계를 해결하기 위해
		if (upper) d /= 16;
		else d %= 16;
		
		if(d > 9) {
			switch(d) {
				case 10 : rval = 'A';break;
				case 11 : rval = 'B';break;
				case 12 : rval = 'C';break;
				case 13 : rval = 'D';break;
				case 14 : rval = 'E';break;
				case 15 : rval = 'F';break;
			}
		}
		else rval = (char)(d + '0');
		return rval;
	}
	
	private String getHexString(byte[] buffer, int len){
		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<len; i++) {
			
			// At every multiple of 16 both checks match. Rows of 16 are therefore separated by a
			// blank line and split in half by a single line break, and the output starts with
			// these breaks.
			if(i % 8 == 0)
				sb.append("\r\n");
			
			if(i % 16 == 0)
				sb.append("\r\n");
			
			sb.append(uplow(buffer[i], true));
			sb.append(uplow(buffer[i], false));
			sb.append(" ");
		}
		return sb.toString();
	}
	
	private int CheckStatus(byte[] pszCmd) throws UnsupportedEncodingException{
		if((pszCmd[4] & 0x01)>0){
		}
		// Only bit 0x02 of status byte 4 has an effect, and it sets isICR. The method always
		// returns 0.
		if((pszCmd[4] & 0x02)>0){
			 isICR = true;
		}
		if((pszCmd[4] & 0x04)>0){
		}
		if((pszCmd[4] & 0x08)>0){
		}
		if((pszCmd[4] & 0x10)>0){
		}
		if((pszCmd[4] & 0x20)>0)
		{
		}
		if((pszCmd[4] & 0x40)>0){
		}
		if((pszCmd[4] & 0x80)>0){
		}
		return 0;
	}
	
	private int CheckResponse(byte[] pszCmd) throws UnsupportedEncodingException{
		// A reply that does not start with STX is rejected. For tag 'N', bytes 7 and 8 are
		// combined into errCode.
		if(pszCmd[0] != 0x02) return -1;
		
		switch(pszCmd[3]){
			case 'N':
				isERR = true;
				errCode = ((pszCmd[7] & 0xff)<<8) + (pszCmd[8] & 0xff);
				break;
			default:
				break;
		}
		return 0;
	}
	
	
	/*****************************************************************************
	* Function       :		int SendCmd(byte[] pszCmd, int ucLgcmd)
	* Description    :		send to printer the specified command. 
	* Input          :		pszCmd - command identifier or data to send to printer 
	*				ucLgcmd - the length of the command or data
	* Output         :		None
	* Return		 :      always 0
	*****************************************************************************/
	private int SendCmd(byte[] pszCmd, int ucLgcmd) throws UnsupportedEncodingException{
		int siRet;
		
		szRep = new byte[2062];
		
		siRet = zepePG_Send(ucLgcmd, pszCmd);
		
		return siRet;
	}
	
	/*****************************************************************************
	* Function       :		int SendRecvCmd(byte[] pszCmd, int ucLgcmd)
	* Description    :		send to printer the specified command and wait for response. 
	* Input          :		pszCmd - command buffer
	*				ucLgcmd - the length of the command
	* Output         :		None
	* Return		 :      if success, return 0; -2 on a 0xFD 0xFE reply; otherwise, return -1
	*****************************************************************************/
	private int SendRecvCmd(byte[] pszCmd, int ucLgcmd) throws UnsupportedEncodingException{
		int siRet;
		
		szRep = new byte[2062];

		siRet = zepePG_SendReceive(ucLgcmd, pszCmd, szRep);
		if (siRet > 0)
		 {
			// An exact two-byte FD FE reply is reported as -2, which the reader thread turns into
			// message 13.
			if(siRet == 2){
				int first = szRep[0] & 0x000000FF;
				int second = szRep[1] & 0x000000FF;
				
				if(first == 0xFD)
					if(second == 0xFE)
						return -2;
			}
			
			if (CheckResponse(szRep) == 0)
			 {
			    siRet = CheckStatus(szRep);
			    if (siRet == 0)
			     {
					siRet = 0;
			     }
			    else siRet = -1;
			 }
			else siRet = -1;
		 }
		else siRet = -1;
		
		return siRet;
	}
	
	
	/*****************************************************************************
	* Function       :		int RecvCmd()
	* Description    :		wait for a response from the printer. 
	* Input          :		None
	* Output         :		None
	* Return		 :      if success, return 0; -2 on a 0xFD 0xFE reply; otherwise, return -1
	*****************************************************************************/
	private int RecvCmd() throws UnsupportedEncodingException{
		int siRet;
		
		szRep = new byte[2062];
		siRet = zepePG_Receive(szRep);
		
		if (siRet > 0)
		 {
			if(siRet == 2){
				int first = szRep[0] & 0x000000FF;
				int second = szRep[1] & 0x000000FF;
				
				if(first == 0xFD)
					if(second == 0xFE)
						return -2;
			}
			
			if (CheckResponse(szRep) == 0)
			 {
				siRet = CheckStatus(szRep);
				if (siRet == 0)
				 {
					siRet = 0;
				 }
				else siRet = -1;
			 }
			else siRet = -1;
		 }
		else siRet = -1;
		
		return siRet;
	}
	
	
	private int zepePG_SendReceive(int uiCommandLen, byte[] ucCommand, byte[] ucReaderResponse)
	{
		byte [] ucToPrinterBuffer ;
		byte [] ucFromPrinterBuffer;
		byte [] ucResponse;
		int  usiLen, usiLoop;
		int  uiLoopCount;
		boolean bUnknownSyntax = true;
		byte ucBCC = 0;

		int dataLen;
		// A length of 0 means the whole array is sent. Otherwise only the first uiCommandLen bytes
		// are sent, and that count must not exceed the array length.
		if(uiCommandLen == 0)
			dataLen = ucCommand.length;
		else
			dataLen = uiCommandLen;

		// Frames are 1B 5B 42, two length bytes for dataLen+5, STX 0x02, two length bytes for
		// dataLen, the data, ETX 0x03 and a BCC, so 10 bytes of overhead. For the cancel command
		// 36 32 (dataLen 2) this gives 1B 5B 42 00 07 02 00 02 36 32 03 05.
		int cmdLen = dataLen + 10;
		ucToPrinterBuffer = new byte[cmdLen];
		ucFromPrinterBuffer = new byte[2062];
		ucResponse = new byte[2062];
		
		//=========================================================
		// Prepare message to reader
		//=========================================================
		ucToPrinterBuffer[0] = 0x1B;
		ucToPrinterBuffer[1] = 0x5B;
		ucToPrinterBuffer[2] = 0x42;
		ucToPrinterBuffer[3] = (byte) ((dataLen + 5) / 256);
		ucToPrinterBuffer[4] = (byte) ((dataLen + 5) % 256);
		ucToPrinterBuffer[5] = 0x02;
		ucToPrinterBuffer[6] = (byte) (dataLen / 256);
		ucToPrinterBuffer[7] = (byte) (dataLen % 256);
	

		for ( usiLen = 0; usiLen < dataLen; usiLen++ )
		{
			ucToPrinterBuffer[usiLen + 8] = ucCommand[usiLen];
		}
		
		ucToPrinterBuffer[cmdLen - 2] = 0x03;
		
		// The BCC is the XOR of index 6 through the ETX: both inner length bytes, the data and the
		// ETX, but not the STX. In the example 00^02^36^32^03 = 05.
		for ( usiLoop = 0; usiLoop < (dataLen + 3); usiLoop++ )
		{
			ucBCC ^= ucToPrinterBuffer[usiLoop + 6];
		}
		
		ucToPrinterBuffer[cmdLen - 1] = ucBCC;
		
		
		//=========================================================
		// Send message to reader and wait for response
		//=========================================================
		

		requestQueue.addRequest(ucToPrinterBuffer);
		
		try{
			
				int rv=0;
				int totalsize = 0;
				int rsize = 0;
				
				
				readsize = 0;
				// Up to five reads, each after a 500 ms pause. Partial chunks are appended to
				// ucResponse until a complete frame arrives. If five reads end without one,
				// bUnknownSyntax stays true and -1 is returned.
				for(uiLoopCount=0; uiLoopCount<5; uiLoopCount++) {
					Thread.sleep(500);
					
					if(connection==null){
						// Only the connection-less path starts a TimeOutStripe watchdog, and it is
						// interrupted as soon as the read returns.
						tThread = new Thread(new TimeOutStripe(null, totalStripeTimeout + 3000));
						tThread.start();
					}
					
					rv = readByteData(ucFromPrinterBuffer);
					
					if(tThread!=null)
						if(tThread.isAlive()) tThread.interrupt();

					if(rv<0){
						isExit = false;
						return -1;
					}
					System.arraycopy(ucFromPrinterBuffer, 0, ucResponse, totalsize, rv);
					totalsize += rv;
					readsize = totalsize;
					
					// Four bytes or fewer cannot hold the header and the tag at index 3, so the
					// exchange is abandoned.
					if(totalsize<=4) {isExit = false;isERR = true; return -1;}
					
					// rsize is the big-endian data length in bytes 1 and 2. A complete reply is
					// STX, two length bytes, data, ETX and BCC, so it is rsize+5 bytes long with
					// the ETX second to last.
					rsize = ((ucResponse[1] & 0xFF)*256) + (ucResponse[2] & 0xFF);
					
					//======================================
					// Check Header
					//======================================
					if(ucResponse[0] != 0x02) 
					{
						//======================================
						// Check raw size
						//======================================
						if(readsize== (rsize+2))
						{
							isExit = false;	
							isERR = true;	
							break;
						}
						else
						{
	                    	//======================================
							// Check raw data
							//======================================
							if(ucResponse[1] == 0x02)
							{
								isExit = false;	
								isERR = true;	
								break;
							}
							else
							{
								// keep reading, more data may follow
								isExit = false;	
								isERR = true;
							}
						}
					}
					else
					{
						//======================================
						// Check message status
						//======================================
						if(readsize== (rsize+5) && (ucResponse[readsize-2] == 0x03) )
						{
							//======================================
							// Check tag status
							//======================================
							switch(ucResponse[3]) 
							{
								case 'N':
									isERR = true;
									errCode = ((ucResponse[7] & 0xff)<<8) + (ucResponse[8] & 0xff);
									break;
								default:
									break;
							}
							bUnknownSyntax = false;
							isExit = false;
							break;
						}
						else
						{
	                    	isExit = false;	
	                    	isERR = true;	
	                    	break;
						}	
			}
				
			}
		}catch (Exception e) {
			isExit = false;	
			isERR = true;	
			return -1;
		}
		
		if(!bUnknownSyntax){
		
			for ( usiLen = 0; usiLen < readsize; usiLen++ )
			{
				ucReaderResponse[usiLen] = ucResponse[usiLen];
			}
			return readsize;	
		}
		else
		{
			isExit = false;
			isERR = true;
			return -1;
		}
	}
	
	private int zepePG_Send(int uiCommandLen, byte[] ucCommand)
	{
		byte [] ucToPrinterBuffer ;
		
		int  usiLen, usiLoop;
		
		byte ucBCC = 0;

		int dataLen;
		if(uiCommandLen == 0)
			dataLen = ucCommand.length;
		else
			dataLen = uiCommandLen;

		int cmdLen = dataLen + 10;
		ucToPrinterBuffer = new byte[cmdLen];

		//=========================================================
		// Prepare message to reader
		//=========================================================
		ucToPrinterBuffer[0] = 0x1B;
		ucToPrinterBuffer[1] = 0x5B;
		ucToPrinterBuffer[2] = 0x42;
		ucToPrinterBuffer[3] = (byte) ((dataLen + 5) / 256);
		ucToPrinterBuffer[4] = (byte) ((dataLen + 5) % 256);
		ucToPrinterBuffer[5] = 0x02;
		ucToPrinterBuffer[6] = (byte) (dataLen / 256);
		ucToPrinterBuffer[7] = (byte) (dataLen % 256);
	

		for ( usiLen = 0; usiLen < dataLen; usiLen++ )
		{
			ucToPrinterBuffer[usiLen + 8] = ucCommand[usiLen];
		}
		
		ucToPrinterBuffer[cmdLen - 2] = 0x03;
		
		// Same BCC rule as in zepePG_SendReceive: XOR from the inner length bytes through the ETX,
		// leaving out the STX.
		for ( usiLoop = 0; usiLoop < (dataLen + 3); usiLoop++ )
		{
			ucBCC ^= ucToPrinterBuffer[usiLoop + 6];
		}
		
		ucToPrinterBuffer[cmdLen - 1] = ucBCC;
		
		
		//=========================================================
		// Send message to reader
		//=========================================================
		

		requestQueue.addRequest(ucToPrinterBuffer);
		
		
		return 0;	
			
	}

	
	
	private int zepePG_Receive(byte[] ucReaderResponse)
	{
		byte [] ucFromPrinterBuffer;
		byte [] ucResponse;
		int  usiLen;
		int  uiLoopCount;
		boolean bUnknownSyntax = true;
		
		ucFromPrinterBuffer = new byte[2062];
		ucResponse = new byte[2062];
		
		//=========================================================
		// Wait for response from reader
		//=========================================================
		
		try{
			
				int rv=0;
				int totalsize = 0;
				int rsize = 0;
				
				
				readsize = 0;
				for(uiLoopCount=0; uiLoopCount<5; uiLoopCount++) {
					Thread.sleep(500);
					
					if(connection==null){
						tThread = new Thread(new TimeOutStripe(null, totalStripeTimeout + 3000));
						tThread.start();
					}
					
					rv = readByteData(ucFromPrinterBuffer);
					
					if(tThread!=null)
						if(tThread.isAlive()) tThread.interrupt();

					if(rv<0) return -1;
					System.arraycopy(ucFromPrinterBuffer, 0, ucResponse, totalsize, rv);
					totalsize += rv;
					readsize = totalsize;
					
					if(totalsize<=4) {isExit = false;isERR = true; return -1;}
					
					rsize = ((ucResponse[1] & 0xFF)*256) + (ucResponse[2] & 0xFF);
					
					//======================================
					// Check Header
					//======================================
					if(ucResponse[0] != 0x02) 
					{
						//======================================
						// Check raw size
						//======================================
						if(readsize== (rsize+2))
						{
							isExit = false;	
							isERR = true;	
							break;
						}
						else
						{
	                    	//======================================
							// Check raw data
							//======================================
							if(ucResponse[1] == 0x02)
							{
								isExit = false;	
								isERR = true;	
								break;
							}
							else
							{
								// keep reading, more data may follow
								isExit = false;	
								isERR = true;
							}
						}
					}
					else
					{
						//======================================
						// Check message status
						//======================================
						if(readsize== (rsize+5) && (ucResponse[readsize-2] == 0x03) )
						{
							//======================================
							// Check tag status
							//======================================
							switch(ucResponse[3]) 
							{
								// 'M' and 'I' replies are kept whole in szFinalBuffer for the
								// reader thread. 'N' only records the error code.
								case 'M':
									szFinalBuffer = new byte[readsize];
									for(uiLoopCount =0;uiLoopCount<readsize;uiLoopCount++){
										szFinalBuffer[uiLoopCount] = ucResponse[uiLoopCount];
									}
									break;
								case 'I':
									szFinalBuffer = new byte[readsize];
									for(uiLoopCount =0;uiLoopCount<readsize;uiLoopCount++){
										szFinalBuffer[uiLoopCount] = ucResponse[uiLoopCount];
									}
	                                break;	
								case 'N':
									isERR = true;
									errCode = ((ucResponse[7] & 0xff)<<8) + (ucResponse[8] & 0xff);
									break;
								default:
									break;
							}
							isExit = false;
							bUnknownSyntax = false;
							break;
						}
						// a shorter reply is the start of a frame: the next pass reads the rest
						else if(readsize >= (rsize+5))
						{
	                    	isExit = false;	
	                    	isERR = true;	
	                    	break;
						}
					}
				
			}
		}catch (Exception e) {
			isExit = false;	
			isERR = true;	
			return -1;
		}
		
		if(!bUnknownSyntax){
		
			for ( usiLen = 0; usiLen < readsize; usiLen++ )
			{
				ucReaderResponse[usiLen] = ucResponse[usiLen];
			}
			return readsize;	
		}
		else
		{
			isExit = false;
			isERR = true;
			return -1;
		}
	}
	
	
	private int readByteData(byte[] buffer) throws IOException, InterruptedException{
		int rv = -1;
		
		// With no connection, each read blocks for up to the stripe timeout plus 3 s. A connection
		// that is neither WiFi nor USB leaves rv at -1.
		if(connection==null){
			BlockingReadICR brc = new BlockingReadICR(totalStripeTimeout + 3000);
			rv = brc.readData(buffer);
		}else if(connection instanceof WiFiPortConnection){
        	rv = connection.readData(buffer);
        }else if(connection instanceof USBPortConnection){
        	connection.setDevTimeout(totalStripeTimeout);
        	rv = connection.readData(buffer);
        }
		
		return rv;
	}
	
	
	class MSRReaderThread implements Runnable{
		
		private final int bufSize = 512;
		private boolean exitRead;
		
		MSRReaderThread(){
		}
		
		public void run(){
			
			exitRead = false;
			
			try{
				
				byte[] buffer = new byte[bufSize];
				int readSize = 0;
				
				if(connection!=null)
					readWaitNonBlock(buffer);
				else{
					isERR = false;
					isICR = false;
					// Message 2 signals that the read request is about to be sent.
					handler.sendEmptyMessage(2);	
					
					
					// The timeout is rounded up to whole seconds: 10000 ms gives 10 and 10500 ms
					// gives 11.
					int totalTime = totalStripeTimeout/1000;
					if(totalStripeTimeout%1000>0) totalTime++;
					
					/******************** set bypass mode on *******************/
					
					isERR = false;
					
					//request data blocks for read command
					
					byte[] sendbuff2 = new byte[5];

					sendbuff2[0] = 0x36;
					sendbuff2[1] = 0x31;
					sendbuff2[2] = 0x33;
					
					// two ASCII digits of the timeout in seconds
					if(totalTime>9){
						sendbuff2[3] = (byte) ((totalTime/10) + 48);
						sendbuff2[4] = (byte) ((totalTime%10) + 48);
					}else{
						sendbuff2[3] = (byte) '0';
						sendbuff2[4] = (byte) ((totalTime%10) + 48);
					}
					
					// Bypass is switched on before the read command and switched off again on
					// every path out, including failure.
					setBypass(true);
					// isExit stays true while RecvCmd waits, so stopWatching knows a request is
					// pending and must send the status request and the cancel.
					isExit = true;
					
					SendCmd(sendbuff2, sendbuff2.length);
					
					int rINT = RecvCmd();
					
					isExit = false;

					if(rINT != 0)
					{
						setBypass(false);						
	
						// -2 means the two-byte FD FE reply. Other failures end without a message.
						if(rINT == -2){
							handler.sendEmptyMessage(13);
						}
						
						return;
					}
					
					setBypass(false);
					
					// An error flagged while waiting is reported as message 9 with errCode in
					// arg1, and errCode is then reset.
					if(isERR)
					{
						Message msg_err = handler.obtainMessage();
						msg_err.what = 9;
						msg_err.arg1 = errCode;
						handler.sendMessage(msg_err);
						errCode = 0;
						return;
					}
					else
					{
						// Message 4 or 5 tells whether the status reply marked the data as ICR.
						if(isICR)	handler.sendEmptyMessage(4);
						else	handler.sendEmptyMessage(5);
					}
					
					setBypass(false);
					exitRead = true;
				}
				
				isERR = false;
				readSize = iTotalReadSize;
				
				if(exitRead && handler!=null){
					int ucBCC = 0;
					
					// The receive-side check XORs everything between the STX at index 0 and the
					// last byte, and that result must equal the last byte. This matches how
					// outgoing frames are built.
					for ( int usiLoop = 1; usiLoop < (szFinalBuffer.length - 1); usiLoop++ )
					{
						ucBCC ^= szFinalBuffer[usiLoop];
					}
					
					if(ucBCC == szFinalBuffer[szFinalBuffer.length-1])
					{
						// Byte 7 holds the track-2 length. The track-2 bytes follow it, then the
						// encoded data up to the last two bytes (ETX and BCC). For a 100-byte
						// frame with length 37, track 2 is bytes 8 to 44, startPos is 45 and
						// removeLen is 100 - 47 = 53.
						Track2DataLen = szFinalBuffer[PRE_HEAD_SIZE];
						Track2Data = new byte[Track2DataLen];
						System.arraycopy(szFinalBuffer, PRE_HEAD_SIZE+1, Track2Data, 0, Track2DataLen);
						
						removeLen = szFinalBuffer.length - (PRE_HEAD_SIZE+1+Track2DataLen+2);

						startPos = PRE_HEAD_SIZE+1+Track2DataLen;
						encodedData = new byte[removeLen];
						System.arraycopy(szFinalBuffer, startPos, encodedData, 0, removeLen);
						
						Bundle bundle = parsingICRData(szFinalBuffer, szFinalBuffer.length);	
						
						if(bundle!=null){
							Message msg = handler.obtainMessage();
							// Messages 6 and 7 carry the same bundle both as data and as obj. arg1
							// is iTotalReadSize.
							if (isICR)	msg.what = 6;
							else	msg.what = 7;
							msg.setData(bundle);
							msg.obj = bundle;
							msg.arg1 = readSize;
							
							handler.sendMessage(msg);
							
							return;
						}else{
							handler.sendEmptyMessage(11);
							isERR = true;
							
						}
					}
					else
					{
						// A BCC mismatch is reported as message 11 with no data.
						handler.sendEmptyMessage(11);
					}
					
				}
			}catch(Exception e){
				Log.e(TAG, "doInBackground() "+e.getMessage());
			}
		}
		
		/**
		 * Until the first data arrives, the loop runs until exitForce is set. After that it
		 * returns once 100 ms pass with no new data, setting exitRead.
		 */
		protected void readWaitNonBlock(byte[] buffer) throws IOException, InterruptedException{
			long startTime = 0;
			boolean first = true;
			
			iTotalReadSize = 0;
			szFinalBuffer = new byte[0];
			do{
				int rin = connection.read(buffer);
				
				if(rin>0){
					if(first) first=false;
					startTime = System.currentTimeMillis();
					szFinalBuffer = Arrays.copyOf(szFinalBuffer, iTotalReadSize + rin);
					System.arraycopy(buffer, 0, szFinalBuffer, iTotalReadSize, rin);
					iTotalReadSize+=rin;
				}
				if(!first && rin<=0){
					//stop once no more data has arrived for 100 ms after the first read
					if((System.currentTimeMillis()-startTime)>100){
						exitRead = true;
						return;
					}
				}
			}while(!exitForce);
			Log.d(TAG, "readWaitNonBlock="+iTotalReadSize);
		}
		
		class TimeChecker implements Runnable{
			final String TAG="TimeChecker";
			long startTime;
			
			public TimeChecker(){
				startTime = System.currentTimeMillis();
			}
			public void run(){
				boolean loop=true;
				
				while(loop){
					try{
						long curTime = System.currentTimeMillis();
						if((curTime-startTime)>100){
							exitRead=true;
							loop=false;
						}	
						Thread.sleep(25);
					}catch (Exception e) {
						Log.e(TAG, "run() :"+e.getMessage());
						return;
					}
				}
			}
		}
	}
}
