/*
 * Turns method arguments into line-based printer commands and hands them to a RequestQueue,
 * encoded with charSet. The queue is either the shared singleton or the queue of a given
 * DeviceConnection. Builder methods append comma-separated fields to the single stringBuffer, end
 * the line with CRLF, enqueue the text and then clear the buffer; paperCut only appends, so its
 * line goes out with the next enqueue. Android-font text and image files are turned into bit
 * images and sent as graphic blocks, either raw or packed through SpeedJNI. Query methods such as
 * getStatus read replies through readByteData, and nEndPage, set by setupPrinter and endPage,
 * decides how printerCheck polls.
 */
package com.dravalor.jpos.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dravalor.jpos.image.ImageLoader;
import com.dravalor.jpos.image.MobileImageConverter;
import com.dravalor.jpos.request.BlockingReadStatus;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.jpos.request.TimeOutChecker;
import com.dravalor.port.android.DeviceConnection;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPortConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Each instance owns one command buffer and one set of shared status fields, so a command must be
 * built and enqueued in full before the next one starts.
 */
public class EPLPrinter {
	private final String TAG = "EPLChecker";
	private static final String CRLF = "\r\n";
	private static final String COMMA = ",";
	/**
	 * ISO-8859-1 maps each character from 0 to 255 to exactly one byte, so command text in that
	 * range keeps one byte per character once encoded.
	 */
	private static final String defaultCharset = "ISO-8859-1";
	private DeviceConnection connection;
	private SpeedJNI speedjni;
	/**
	 * Passed both to BlockingReadStatus when there is no connection and to setDevTimeout before
	 * each USB read; Wi-Fi reads do not use it.
	 */
	private int blockingTimeout = 2000;
	/**
	 * Every outbound byte goes through this queue; the String-charset constructor takes the
	 * singleton, and the connection constructor takes the connection's own queue.
	 */
	private RequestQueue requestQueue;
	private GS1Command gs1cmd;
	/**
	 * Rebuilt on each unbracketed printGS1 call to collect the [AI]data segments before they are
	 * copied into stringBuffer.
	 */
	private StringBuffer gs1Buffer;
	/**
	 * Scratch slot for setupPrinter: each check overwrites it, so after a failed call it holds the
	 * value that failed.
	 */
	private int lval;
	/**
	 * Holds the low four status bits from the last reply seen by printerResults.
	 */
	private int statusVal;
	/**
	 * Lower bound for the offset check in setupPrinter; SearchNextAi declares a local of the same
	 * name, which hides this field.
	 */
	private int iMin;
	private String charSet;
	/**
	 * Pending command text; each send path replaces it with a new buffer after enqueueing, so text
	 * left here is sent along with the next enqueued command.
	 */
	private StringBuffer stringBuffer;
	/**
	 * Copy count from the last endPage call; setupPrinter resets it to 1, and printerCheck only
	 * runs its polling loop when this is above 1.
	 */
	private int nEndPage = 1;

	/**
	 * Replaces the buffer object instead of emptying it, so a reference taken earlier through
	 * getBuffer keeps its old content.
	 */
	private void clearBuffer() {
		stringBuffer = new StringBuffer();
	}

	private StringBuffer getBuffer() {
		return stringBuffer;
	}

	/**
	 * Ends a command line: every command enqueued from stringBuffer finishes with one of these
	 * CRLF terminators.
	 */
	private void addTokenLast(String token) {
		stringBuffer.append(token);
		stringBuffer.append(CRLF);
	}

	private void addTokenLast(int token) {
		stringBuffer.append(token);
		stringBuffer.append(CRLF);
	}

	/**
	 * Writes a field followed by a comma, so the last field of a command must go through
	 * addTokenLast or be a quoted string closed with addTokenLast.
	 */
	private void addTokenComma(String token) {
		stringBuffer.append(token);
		stringBuffer.append(COMMA);
	}

	private void addTokenComma(int token) {
		stringBuffer.append(token);
		stringBuffer.append(COMMA);
	}

	/**
	 * Appends with no separator; used for command prefixes and the opening quote of a data field.
	 */
	private void addTokenString(String token) {
		stringBuffer.append(token);
	}

	/**
	 * With no connection, connection stays null, so readByteData reads through a new
	 * BlockingReadStatus and printerCheck starts its own TimeOutChecker thread.
	 */
	public EPLPrinter()
	{
		this(defaultCharset);
	}

	public EPLPrinter(DeviceConnection con)
	{
		this(defaultCharset, con);
	}

	/**
	 * The charset name must be one that String.getBytes accepts; otherwise each send path's catch
	 * block swallows UnsupportedEncodingException, so nothing is enqueued and the buffer is not
	 * cleared.
	 */
	public EPLPrinter(String charset)
	{
		clearBuffer();
		this.charSet = charset;
		this.requestQueue = RequestQueue.getInstance();
		this.gs1cmd = GS1Command.getInstance();
	}

	/**
	 * con must not be null, because its queue is read right away; commands then go to that
	 * connection's queue instead of the singleton.
	 */
	public EPLPrinter(String charset, DeviceConnection con)
	{
		clearBuffer();
		this.charSet = charset;
		this.requestQueue = con.getQueue();
		this.connection = con;
		this.gs1cmd = GS1Command.getInstance();
	}

	/**
	 * Applies only to text encoded after this call; commands already enqueued keep their bytes.
	 */
	public void setCharSet(String charset)
	{
		this.charSet = charset;
	}

	/**
	 * Picks the read path from the connection type: null uses a fresh BlockingReadStatus with
	 * blockingTimeout, Wi-Fi reads directly, and USB sets the device timeout first. Any other
	 * DeviceConnection subclass skips every branch, so the result stays -1, which callers treat as
	 * no reply.
	 */
	private int readByteData(byte[] szRep) throws IOException, InterruptedException {
		int iLen = -1;
		if(connection == null) {
			BlockingReadStatus blockingEPLStatus;
			blockingEPLStatus = new BlockingReadStatus(blockingTimeout);
			iLen = blockingEPLStatus.readData(szRep);
		} else if(connection instanceof WiFiPortConnection) {
			iLen = connection.readData(szRep);
		} else if(connection instanceof USBPortConnection) {
			connection.setDevTimeout(blockingTimeout);
			iLen = connection.readData(szRep);
		}
		return iLen;
	}

	/**
	 * Enqueues the bytes unchanged with the second addRequest argument set to true; sendByte
	 * passes false for the same bytes.
	 */
	public void write(byte[] pbData)
	{
		requestQueue.addRequest(pbData, true);
	}

	public void sendByte(final byte[] dataBuffer) {
		requestQueue.addRequest(dataBuffer, false);
	}
	
	/**
	 * Reads through the same path as the status queries, so the connection type decides how it
	 * waits and what timeout it uses.
	 */
	public int receiveByte(final byte[] dataBuffer) throws IOException, InterruptedException {
		return readByteData(dataBuffer);
	}

	/**
	 * Checks the arguments in order and returns the code of the first one that fails: width -2,
	 * height -3, media -4, gap -5, offset -6, density -7, speed -8, rotation -9. Every append
	 * comes after all the checks, so a rejected call leaves the buffer untouched. Integer.parseInt
	 * runs outside the try, so a non-numeric string throws NumberFormatException to the caller.
	 * Returns 0 after enqueueing, even when encoding fails.
	 */
	public int setupPrinter(String LabelWidth, String LabelHeight, int MediaType, String GapHeight, String Offset, int Density, int Speed, int Rotation)
	{
		int plValue = 0;
		// Resets the copy count so that printerCheck uses its single-read path until endPage is
		// called with more than one copy.
		this.nEndPage = 1;

		this.lval = Integer.parseInt(LabelWidth);
		if( this.lval < 20 || this.lval > 104 )
		{
			plValue = -2;
			return plValue;
		}
		// Scaled by 8, so the accepted range 20..104 becomes 160..832; for example, "50" gives
		// 400.
		int g_LabelWidth = this.lval * 8;

		this.lval = Integer.parseInt(LabelHeight);
		if( this.lval < 10 || this.lval > 3500 )
		{
			plValue = -3;
			return plValue;
		}
		// 10..3500 becomes 80..28000 after scaling by 8.
		int g_LabelHeight = this.lval * 8;

		this.lval = MediaType;
		if( this.lval < 0 || this.lval > 2 )
		{
			plValue = -4;
			return plValue;
		}

		this.lval = Integer.parseInt(GapHeight);
		if( this.lval < 1 || this.lval > 12 )
		{
			plValue = -5;
			return plValue;
		}
		// 1..12 becomes 8..96; for example, "3" gives a gap of 24.
		int g_GapHeight = this.lval * 8;

		// Offsets are range-checked before scaling: -508..508 for media type 1 and 0..508
		// otherwise, then multiplied by 8, so "-2" becomes -16.
		this.lval = Integer.parseInt(Offset);
		// media type 1 also accepts negative offsets
		if(MediaType == 1 )
			iMin = - 508;
		else
			iMin = 0;
		if( this.lval < iMin || this.lval > 508 )
		{
			plValue = -6;
			return plValue;
		}
		int g_Offset = this.lval * 8;

		this.lval = Density;
		if( this.lval < 0 || this.lval > 15 )
		{
			plValue = -7;
			return plValue;
		}
		// The accepted 0..15 is sent shifted to 1..16.
		Density = Density + 1;

		this.lval = Speed;
		if( this.lval < 2 || this.lval > 6 )
		{
			plValue = -8;
			return plValue;
		}
		// The accepted 2..6 is sent shifted down to 1..5.
		Speed = Speed - 1;

		if( Rotation < 0 || Rotation > 1 )
		{
			plValue = -9;
			return plValue;			
		}

		try 
		{
			addTokenLast("");
			if(g_LabelWidth>832)
			{
				addTokenLast("");
			}
			else
			{
				addTokenLast("" + g_LabelWidth);
			}
			addTokenLast("" + Speed);
			addTokenLast("");
			addTokenLast("" + Density);

			if(Rotation == 0)
			{
				addTokenLast("");
			}
			else
			{
				addTokenLast("");
			}

			// For media type 0, height and gap are joined by a comma and any non-zero offset
			// follows with an explicit sign. For example, height 400, gap 24 and offset -16 give
			// "400,24-16", and offset 16 gives "400,24+16". Media type 1 writes the same parts
			// with no comma between height and gap.
			if(MediaType == 0)
			{
				if(g_Offset == 0)
				{
					addTokenLast("" + g_LabelHeight + "," + g_GapHeight);
				}
				else if(g_Offset < 0)
				{
					// The sign is already written as "-", so only the magnitude is appended.
					addTokenLast("" + g_LabelHeight + "," + g_GapHeight + "-" + Math.abs(g_Offset));						
				}
				else
				{
					addTokenLast("" + g_LabelHeight + "," + g_GapHeight + "+" + g_Offset);
				}
			}
			else if(MediaType == 1)
			{
				if(g_Offset == 0)
				{
					addTokenLast("" + g_LabelHeight + "" + g_GapHeight);
				}
				else if(g_Offset < 0)
				{
					addTokenLast("" + g_LabelHeight + "" + g_GapHeight + "-" + Math.abs(g_Offset));						
				}
				else
				{
					addTokenLast("" + g_LabelHeight + "" + g_GapHeight + "+" + g_Offset);
				}						
			}
			else
			{
				addTokenLast("");
			}

			addTokenLast("");

			// All setup lines go out as one request; the buffer is cleared only if encoding
			// succeeded.
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) {

		}

		return plValue;
	}

	/**
	 * Appends the copy line to whatever the buffer holds, which includes any line added by
	 * paperCut, and enqueues it all. Always returns 0.
	 */
	public int endPage(int nCopy)
	{
		nEndPage = nCopy;

		addTokenLast("" + nCopy);

		try 
		{			
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) {

		}

		return 0;
	}

	/**
	 * Same as endPage(int), but with bGetStatus set it blocks in printerResults after enqueueing
	 * and returns that result (0, 2, 4, 8 or -1).
	 */
	public int endPage(int nCopy, boolean bGetStatus)
	{
		nEndPage = nCopy;

		addTokenLast("" + nCopy);

		try 
		{			
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

			if(bGetStatus)
			{
				return printerResults();
			}
		} catch (Exception e) {

		}

		return 0;
	}

	//EPL Print Device Font
	public int printDeviceFont(int nX_Coord, int nY_Coord, int nFontRotate, int nFontNo, int nFontHoriMag, int nFontVertMag, int bReverse, String strPrintData)
	{
		// Maps the rotation in degrees to a code from 0 to 3; any other value, such as 45 or -90,
		// falls back to 0.
		int nRotate = 0;

		switch(nFontRotate)
		{
		case 0:
			nRotate = 0;
			break;
		case 90:
			nRotate = 1;
			break;
		case 180:
			nRotate = 2;	
			break;
		case 270:
			nRotate = 3;
			break;
		default:
			nRotate = 0;
			break;
		}

		// Field order: prefix, x, y, rotation code, font number, horizontal and vertical
		// magnification, reverse flag, then the text in quotes. strPrintData is placed between the
		// quotes exactly as given.
		addTokenString("");
		addTokenComma(nX_Coord);
		addTokenComma(nY_Coord);
		addTokenComma(nRotate);
		addTokenComma(nFontNo);
		addTokenComma(nFontHoriMag);
		addTokenComma(nFontVertMag);	

		if(bReverse == 0)
		{
			addTokenComma("");
		}
		else
		{
			addTokenComma("");
		}
		addTokenString("\"");
		addTokenString(strPrintData);
		addTokenLast("\"");

		try 
		{			
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) {
		}

		return 0;
	}

	//EPL Print Bar Code
	public int printBarCode(int nX_Coord, int nY_Coord, int nBarRotate, String strBarSymbol, int nNarrowWidth, int nWideWidth, int nBarHeight, int nUsePrintBar, String strBarData)
	{
		// Same degree-to-code mapping as printDeviceFont, where unlisted angles become 0.
		int nRotate = 0;

		switch(nBarRotate)
		{
		case 0:
			nRotate = 0;
			break;
		case 90:
			nRotate = 1;
			break;
		case 180:
			nRotate = 2;	
			break;
		case 270:
			nRotate = 3;
			break;
		default:
			nRotate = 0;
			break;
		}

		// Field order: prefix, x, y, rotation code, symbology string, narrow and wide bar widths,
		// height, readable-text flag, then the quoted data.
		addTokenString("");
		addTokenComma(nX_Coord);
		addTokenComma(nY_Coord);
		addTokenComma(nRotate);
		addTokenComma(strBarSymbol);
		addTokenComma(nNarrowWidth);
		addTokenComma(nWideWidth);
		addTokenComma(nBarHeight);

		if(nUsePrintBar == 0)
		{
			addTokenComma("");
		}
		else
		{
			addTokenComma("");
		}
		addTokenString("\"");
		addTokenString(strBarData);
		addTokenLast("\"");


		try 
		{			
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) 
		{

		}

		return 0;
	}

	/**
	 * Returns -2 for a model outside 0..1 and -3 for a level outside 0..3 before anything is
	 * buffered; a valid model is sent as 1 or 2.
	 */
	public int printQRCode(int x, int y, int modelvalue, int size, int correctlevel, String qrdata)
	{
		int plValue = 0;
		String gEclevel = null;

		if(modelvalue < 0 || modelvalue > 1)
		{
			plValue = -2;
			return plValue;
		}

		modelvalue = modelvalue + 1;

		if(correctlevel < 0 || correctlevel > 3)
		{
			plValue = -3;
			return plValue;
		}

		// Each error-correction level from 0 to 3 picks its own token; the range check above means
		// gEclevel is always set before it is appended.
		switch(correctlevel)
		{
		case 0:		
			gEclevel = "";
			break;
		case 1:		
			gEclevel = "";
			break;
		case 2:		
			gEclevel = "";
			break;
		case 3:		
			gEclevel = "";		
			break;
		default:
			break;
		}


		// Unlike printDeviceFont or printLine, this drops any text left in the buffer, such as a
		// paperCut line, before building the command.
		clearBuffer();

		addTokenString("");
		addTokenComma(x);
		addTokenComma(y);
		addTokenComma("");
		addTokenComma(modelvalue);
		addTokenComma(size);
		addTokenComma(gEclevel);

		addTokenString("\"");
		addTokenString(qrdata);
		addTokenLast("\"");


		try 
		{		
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) {


		}

		return 0;
	}

	public int printDataMatrix(int nX_Coord, int nY_Coord, int nOrientation, int nCellSize, String strMatrixData) 
	{
		// Same degree-to-code mapping as the other rotated commands; values other than 90, 180 and
		// 270 send 0.
		int nRotate = 0;

		switch(nOrientation)
		{
		case 0:
			nRotate = 0;
			break;
		case 90:
			nRotate = 1;
			break;
		case 180:
			nRotate = 2;	
			break;
		case 270:
			nRotate = 3;
			break;
		default:
			nRotate = 0;
			break;
		}

		// Discards pending buffer text first, as printQRCode does.
		clearBuffer();
		addTokenString("");
		addTokenComma(nX_Coord);
		addTokenComma(nY_Coord);
		addTokenComma("");
		addTokenComma(nRotate);
		addTokenComma(nCellSize);
		addTokenString("\"");
		addTokenString(strMatrixData);
		addTokenLast("\"");


		try 
		{		
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) 
		{

		}

		return 0;
	}

	public int printPDF417(int nX_Coord, int nY_Coord, int nWidthModKey, int nHeightModKey, int nVarianceModKey, int nPDF417BarRatio, String strPDF417Data)
	{
		// No argument is range-checked here; each value is written as given, and the buffer is
		// cleared first.
		clearBuffer();
		addTokenString("");
		addTokenComma(nX_Coord);
		addTokenComma(nY_Coord);
		addTokenComma("");
		addTokenComma(nWidthModKey);
		addTokenComma(nHeightModKey);
		addTokenString("");
		addTokenComma(nVarianceModKey);
		addTokenString("");
		addTokenComma(nPDF417BarRatio);
		addTokenComma("");
		addTokenString("\"");
		addTokenString(strPDF417Data);
		addTokenLast("\"");


		try 
		{			
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) 
		{

		}

		return 0;
	}

	// Position of the nearest AI found at index 4 or later, or the whole length if none
	private int SearchNextAi(String szTemp)
	{
		// Tries every AI string in the table and keeps the smallest first position that is at
		// index 4 or later. indexOf reports only the first occurrence, so an AI whose first hit
		// lies at 0..3 is not searched for again further on. 200 works as a "not found" mark, so
		// hits at 200 or beyond never count. For example, hits at 6 and 9 return 6; no qualifying
		// hit returns the whole length.
		int rPos = 0;
		int iMin = 200;

		for(int k = 0; k < gs1cmd.getAiTotalLength(); k++)
		{
			rPos = szTemp.indexOf(gs1cmd.getAiString(k));
			if(rPos == 0 || rPos == -1)
			{

			}
			else
			{
				if(rPos >= 4)
				{
					if(rPos < iMin)
					{
						iMin = rPos;
					}
				}
			}
		}

		if(iMin == 200)
		{
			iMin = szTemp.length();
		}

		return iMin;
	}

	/**
	 * Data starting with "[" is taken as already bracketed and sent as is. Otherwise it is split
	 * into "[AI]data" segments using the AI table in gs1cmd. The returned -1 means the parse loop
	 * went past 20 passes; in that case the buffer is cleared and nothing is sent.
	 */
	public int printGS1(int x, int y, int spare1, int width, int hri_hei, int barCalHei, int segment, String barData)
	{	
		int imaxCount = 0;
		int i = 0;

		addTokenString("");
		addTokenComma(x);
		addTokenComma(y);
		addTokenComma("");
		addTokenComma(spare1);
		addTokenComma("0");
		addTokenComma(width);
		addTokenComma(hri_hei);
		addTokenComma(barCalHei);
		addTokenComma(segment);
		addTokenString("\"");

		if(barData.startsWith("["))
		{
			addTokenString(barData);
			addTokenLast("\"");

			try 
			{			
				requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
				clearBuffer();

			} catch (Exception e) 
			{

			}
		}
		else
		{
			// Each call parses into a new buffer, so segments from an earlier call never carry
			// over.
			gs1Buffer = new StringBuffer();

			String tempBarData = barData;
			String tempData = null;
			int remainLen = tempBarData.length();

			while(remainLen > 0)
			{
				// Table order decides the match: the first AI string that prefixes the remaining
				// data wins, and the break ends the scan for this pass.
				for(i = 0; i < gs1cmd.getAiTotalLength(); i++)
				{
					if(tempBarData.startsWith(gs1cmd.getAiString(i)))
					{
						// A data length of 100 marks a variable-length AI, whose data runs up to
						// the next AI position that SearchNextAi finds.
						if(gs1cmd.getAiDataLength(i) == 100)
						{	
							// An AI starting with "91" is only consumed when exactly 19 characters
							// remain, taking the AI and then 17 data characters; with any other
							// length the remainder stays the same and the loop repeats until the
							// pass limit.
							if(tempBarData.startsWith("91"))
							{
								if(tempBarData.length() == 19)
								{
									tempData = tempBarData.substring(0, gs1cmd.getAiStringLength(i));
									gs1Buffer.append("[" + tempData + "]");
									tempBarData = tempBarData.substring(tempData.length());

									tempData = tempBarData.substring(0, 17);

									gs1Buffer.append(tempData);
									tempBarData = tempBarData.substring(tempData.length());

									remainLen = tempBarData.length();
								}
							}
							else
							{	
								tempData = tempBarData.substring(0, gs1cmd.getAiStringLength(i));
								gs1Buffer.append("[" + tempData + "]");
								tempBarData = tempBarData.substring(tempData.length());

								int nexti = SearchNextAi(tempBarData);		
								tempData = tempBarData.substring(0, nexti);
								gs1Buffer.append(tempData);
								tempBarData = tempBarData.substring(tempData.length());

								remainLen = tempBarData.length();

							}
						}
						else
						{
							// For a fixed-length AI, the AI plus its data length must fit in what
							// remains. For example, a 2-character AI with data length 6 needs at
							// least 8 characters and turns them into "[AI]" followed by 6
							// characters.
							tempData = tempBarData.substring(0, gs1cmd.getAiStringLength(i));
							if(tempData.length() + gs1cmd.getAiDataLength(i) <= tempBarData.length())
							{
								gs1Buffer.append("[" + tempData + "]");
								tempBarData = tempBarData.substring(tempData.length());
								tempData = tempBarData.substring(0, gs1cmd.getAiDataLength(i));

								gs1Buffer.append(tempData);
								tempBarData = tempBarData.substring(tempData.length());

								remainLen = tempBarData.length();	
							}
							else
							{
								// Too short for the fixed length: the rest is appended unbracketed
								// and remainLen drops to 0, which ends the loop.
								gs1Buffer.append(tempBarData);
								remainLen -=tempBarData.length();
							}
						}
						break;
					}
				}

				// If no AI prefixes the remainder, nothing is consumed, so this counter is what
				// ends the loop. Over 20 passes clears the buffer and returns -1.
				if(++imaxCount > 20)
				{
					clearBuffer();
					return -1;
				}
			}

			addTokenString(gs1Buffer.toString());
			addTokenLast("\"");

			try 
			{			
				requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
				clearBuffer();

			} catch (Exception e) 
			{

			}
		}

		return 0;
	}

	/**
	 * Same parsing and sending as the other printGS1, with spare2 written as one more field after
	 * segment.
	 */
	public int printGS1(int x, int y, int spare1, int width, int hri_hei, int barCalHei, int segment, int spare2, String barData)
	{	
		int imaxCount = 0;
		int i = 0;

		addTokenString("");
		addTokenComma(x);
		addTokenComma(y);
		addTokenComma("");
		addTokenComma(spare1);
		addTokenComma("0");
		addTokenComma(width);
		addTokenComma(hri_hei);
		addTokenComma(barCalHei);
		addTokenComma(segment);
		addTokenComma(spare2);
		addTokenString("\"");

		if(barData.startsWith("["))
		{
			addTokenString(barData);
			addTokenLast("\"");

			try 
			{			
				requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
				clearBuffer();

			} catch (Exception e) 
			{

			}
		}
		else
		{
			gs1Buffer = new StringBuffer();

			String tempBarData = barData;
			String tempData = null;
			int remainLen = tempBarData.length();

			while(remainLen > 0)
			{
				for(i = 0; i < gs1cmd.getAiTotalLength(); i++)
				{
					if(tempBarData.startsWith(gs1cmd.getAiString(i)))
					{
						if(gs1cmd.getAiDataLength(i) == 100)
						{	
							if(tempBarData.startsWith("91"))
							{
								if(tempBarData.length() == 19)
								{
									tempData = tempBarData.substring(0, gs1cmd.getAiStringLength(i));
									gs1Buffer.append("[" + tempData + "]");
									tempBarData = tempBarData.substring(tempData.length());

									tempData = tempBarData.substring(0, 17);

									gs1Buffer.append(tempData);
									tempBarData = tempBarData.substring(tempData.length());

									remainLen = tempBarData.length();
								}
							}
							else
							{	
								tempData = tempBarData.substring(0, gs1cmd.getAiStringLength(i));
								gs1Buffer.append("[" + tempData + "]");
								tempBarData = tempBarData.substring(tempData.length());

								int nexti = SearchNextAi(tempBarData);		
								tempData = tempBarData.substring(0, nexti);
								gs1Buffer.append(tempData);
								tempBarData = tempBarData.substring(tempData.length());

								remainLen = tempBarData.length();

							}
						}
						else
						{
							tempData = tempBarData.substring(0, gs1cmd.getAiStringLength(i));
							if(tempData.length() + gs1cmd.getAiDataLength(i) <= tempBarData.length())
							{
								gs1Buffer.append("[" + tempData + "]");
								tempBarData = tempBarData.substring(tempData.length());
								tempData = tempBarData.substring(0, gs1cmd.getAiDataLength(i));

								gs1Buffer.append(tempData);
								tempBarData = tempBarData.substring(tempData.length());

								remainLen = tempBarData.length();	
							}
							else
							{
								gs1Buffer.append(tempBarData);
								remainLen -=tempBarData.length();
							}
						}
						break;
					}
				}

				// Same 20-pass limit as the shorter overload, returning -1 with the buffer
				// cleared.
				if(++imaxCount > 20)
				{
					clearBuffer();
					return -1;
				}
			}

			addTokenString(gs1Buffer.toString());
			addTokenLast("\"");

			try 
			{			
				requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
				clearBuffer();

			} catch (Exception e) 
			{

			}
		}

		return 0;
	}

	//EPL Print Line
	public int printLine(int nX, int nY, int nWidth, int nHeight)
	{
		// Fields are x, y, width and height, with height ending the line.
		addTokenString("");
		addTokenComma(nX);
		addTokenComma(nY);
		addTokenComma(nWidth);
		addTokenLast(nHeight);

		try 
		{			
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) {


		}

		return 0;
	}

	public int printDiagonalLine(int sx, int sy, int thick, int ex, int ey)
	{
		// Fields are start x, start y, thickness, end x and end y.
		addTokenString("");
		addTokenComma(sx);
		addTokenComma(sy);
		addTokenComma(thick);
		addTokenComma(ex);
		addTokenLast(ey);

		try 
		{			
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) 
		{

		}

		return 0;
	}

	//EPL Print Box
	public int printBox(int sx, int sy, int thick, int ex, int ey)
	{
		// Fields are corner x, corner y, line thickness, then the opposite corner x and y.
		addTokenString("");
		addTokenComma(sx);
		addTokenComma(sy);
		addTokenComma(thick);
		addTokenComma(ex);
		addTokenLast(ey);

		try 
		{			
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) 
		{

		}

		return 0;
	}

	//EPL Print Bitmap
	public int printBitmap(String szImagefilePath, int nXcoord, int nYcoord, int nCompress) throws IOException
	{
		// Returns -1 when the file loads as null. The first array dimension is passed to
		// getByteWidth as the horizontal extent, and img[0].length is used as the dot height. The
		// threshold comes from the same loader that read the image.
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int [][] img;
		byte[] bimg;

		img = m.imageLoad( szImagefilePath );
		if(img == null)
			return -1;

		bimg = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		// Any non-zero nCompress takes the SpeedJNI path; 0 sends the raw bit image.
		if(nCompress != 0){
			printGraphicZ(mConverter,
					mConverter.getByteWidth(img.length), img[0].length,nXcoord, nYcoord,
					bimg);
		}else{
			printGraphicC(mConverter.getByteWidth(img.length), img[0].length,nXcoord, nYcoord,
					bimg);
		}
		return 0;
	}

	//EPL Print Bitmap
	public void printBitmap(Bitmap bmp, int nXcoord, int nYcoord, int nCompress) throws IOException
	{
		// Same flow as the path overload, but with no null check on the loaded array and no result
		// code.
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int [][] img;
		byte[] bimg;

		img = m.getByteArray(bmp);

		bimg = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		if(nCompress != 0){
			printGraphicZ(mConverter, mConverter.getByteWidth(img.length), img[0].length,nXcoord, nYcoord,
					bimg);
		}else{
			printGraphicC(mConverter.getByteWidth(img.length), img[0].length,nXcoord, nYcoord,
					bimg);
		}
	}

	/**
	 * Defaults to the uncompressed graphic path.
	 */
	public int printBitmap(String szImagefilePath, int nXcoord, int nYcoord) throws IOException
	{
		return printBitmap(szImagefilePath, nXcoord, nYcoord, 0);
	}

	public void printBitmap(Bitmap bmp, int nXcoord, int nYcoord) throws IOException
	{
		printBitmap(bmp, nXcoord, nYcoord, 0);
	}

	public int printBitmap(String szImagefilePath, int nXcoord, int nYcoord, boolean bCompress) throws IOException
	{
		// true maps to 1 and false to 0 for the int overload.
		int nCompress = 0;
		if(bCompress)
			nCompress = 1;
		return printBitmap(szImagefilePath, nXcoord, nYcoord, nCompress);
	}

	public void printBitmap(Bitmap bmp, int nXcoord, int nYcoord, boolean bCompress) throws IOException
	{
		int nCompress = 0;
		if(bCompress)
			nCompress = 1;
		printBitmap(bmp, nXcoord, nYcoord, nCompress);
	}

	/**
	 * Sends the header (x, y, byte width, height) as one request, then the compressed size and
	 * data from divideBitmapCompress, then CRLF. That gives four queue entries in this order.
	 * speedjni is created on first use and reused afterwards.
	 */
	protected void printGraphicZ(MobileImageConverter mConverter,
			int bytesWidth, int dotHeight, int printX, int printY, byte[] bitmap)
					throws UnsupportedEncodingException {

		addTokenString("");
		addTokenComma(printX);
		addTokenComma(printY);
		addTokenComma(bytesWidth);
		addTokenComma(dotHeight);

		try {
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) {

		}

		if(speedjni == null)
		{
			speedjni = new SpeedJNI();
		}

		divideBitmapCompress(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bitmap);

		requestQueue.addRequest(CRLF.getBytes());
		// divideBitmapCompress enqueues its size field without clearing, so the buffer is emptied
		// here once the closing CRLF is queued.
		clearBuffer();
	}

	private int divideBitmapCompress(int m, int xL, int xH, int yL, int yH,
			byte[] buf) {

		// The three SpeedJNI calls run in this order on the shared instance: CheckLength on the
		// raw bytes returns the size, CopyLength fills an array of that size, and ClearLength
		// comes last. The size goes out as a comma-ended field just before the data bytes.
		int compSize = speedjni.CheckLength(buf, buf.length);
		byte abyteCompData[] = new byte[compSize];
		speedjni.CopyLength(abyteCompData, compSize);
		speedjni.ClearLength();


		addTokenComma(compSize);
		try {
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		requestQueue.addRequest(abyteCompData);

		return 0;
	}

	/**
	 * Enqueues the header, then the raw bitmap bytes, then CRLF as three separate requests; the
	 * header's trailing comma lets the bytes follow straight after the height field.
	 */
	protected void printGraphicC(int bytesWidth, int dotHeight,
			int printX, int printY, byte[] bitmap)
					throws UnsupportedEncodingException {

		printGraphicC(bytesWidth, dotHeight,printX, printY);

		requestQueue.addRequest(bitmap);
		requestQueue.addRequest(CRLF.getBytes());
		clearBuffer();
	}

	/**
	 * Every field ends in a comma, because the bit image data follows directly in the next
	 * request.
	 */
	private void printGraphicC(int bytesWidth, int dotHeight, int printX, int printY) {

		addTokenString("");
		addTokenComma(printX);
		addTokenComma(printY);
		addTokenComma(bytesWidth);
		addTokenComma(dotHeight);
		try 
		{
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			clearBuffer();

		} catch (Exception e) {

		}
	}

	

	/**
	 * Polls once per second and reads up to 64 bytes, looking only at the low four bits of the
	 * last byte received. Bit 0 keeps polling; otherwise bit 2 gives 4, else bit 1 gives 2, else
	 * bit 3 gives 8. No bits set gives 0. For example, a last byte of 0x36 leaves 0x6, so the
	 * result is 4. Any exception, including an interrupt during sleep, returns -1.
	 */
	private int printerResults()
	{
		int nStatus = 0;
		byte [] szRep = new byte[64];
		try
		{
			statusVal = 0;
			while(true)
			{
				Thread.sleep(1000);
				int iLen = readByteData(szRep);

				// A read of 0 or -1 counts as status 0, so a missing reply ends the loop with 0.
				statusVal = (iLen > 0) ? szRep[iLen - 1] : 0;

				statusVal &= 0x0F;

				// bit 0 set: keep polling
				if( (statusVal & 0x01) > 0)
					continue;

				if((statusVal & 0x0F) > 0)
				{
					if( (statusVal & 0x04) > 0)
						nStatus = 4;
					else if( (statusVal & 0x02 ) > 0)
						nStatus = 2;
					else
						nStatus = 8;

					break;
				}

				// no status bits left: done
				if( (statusVal & 0x0F) == 0 )
					break;
			}
		}
		catch(Exception ex)
		{
			return -1;
		}

		return nStatus;
	}

	/**
	 * Encodes with the current charSet and enqueues with the flag true, as write(byte[]) does.
	 */
	public void write(String data)  throws UnsupportedEncodingException {
		requestQueue.addRequest(data.getBytes(charSet), true);
	}

	/**
	 * Create a Bitmap object from text
	 * 
	 * @param text
	 *            Text
	 * @param paper_width
	 *            Paper width : dots
	 * @param textSize
	 *            Font size
	 * @param iAlign
	 *            Text Align : left, center, right
	 * @return Bitmap Obj
	 */
	private Bitmap DravalorDrawText(String text, int paper_width, int textSize,
			int iAlign) {
		// Lays the text out over paper_width and draws it in black on a white RGB_565 bitmap whose
		// height is the layout height.
		final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(textSize);

		StaticLayout mTextLayout = null;

		switch (iAlign) {
		// default sits just before case 0, so any alignment other than 1 or 2 falls through to
		// normal alignment.
		default:
		case 0: {
			mTextLayout = new StaticLayout(text, textPaint, paper_width,
					Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

			break;
		}
		case 1: {
			mTextLayout = new StaticLayout(text, textPaint, paper_width,
					Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
			break;
		}
		case 2: {
			mTextLayout = new StaticLayout(text, textPaint, paper_width,
					Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, false);

			break;
		}
		}

		// Create bitmap
		final Bitmap b = Bitmap.createBitmap(paper_width,
				mTextLayout.getHeight(), Bitmap.Config.RGB_565);

		// Create canvas with bitmap, to draw on it
		final Canvas c = new Canvas(b);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);

		// Draw the white background
		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);

		// Draw the text on the canvas
		mTextLayout.draw(c);
		c.restore();

		return b;
	}

	/**
	 * Create a Bitmap object from text
	 * 
	 * @param Tf
	 *            Typeface object
	 * @param text
	 *            Text
	 * @param paper_width
	 *            Paper width : dots
	 * @param textSize
	 *            Font size
	 * @param iAlign
	 *            Text Align : left, center, right
	 * @return Bitmap Obj
	 */
	private Bitmap DravalorDrawText(Typeface Tf, String text, int paper_width, int textSize, int iAlign) {
		// Same rendering as the plain overload; a null Tf keeps the paint's default typeface.
		final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);

		if (Tf != null)
			textPaint.setTypeface(Tf);

		textPaint.setTextSize(textSize);

		StaticLayout mTextLayout = null;

		switch (iAlign) {
		default:
		case 0: {
			mTextLayout = new StaticLayout(text, textPaint, paper_width,
					Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

			break;
		}
		case 1: {
			mTextLayout = new StaticLayout(text, textPaint, paper_width,
					Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
			break;
		}
		case 2: {
			mTextLayout = new StaticLayout(text, textPaint, paper_width,
					Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, false);

			break;
		}
		}

		// Create bitmap
		final Bitmap b = Bitmap.createBitmap(paper_width,
				mTextLayout.getHeight(), Bitmap.Config.RGB_565);

		// Create canvas with bitmap, to draw on it
		final Canvas c = new Canvas(b);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);

		// Draw the white background
		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);

		// Draw the text on the canvas
		mTextLayout.draw(c);
		c.restore();

		return b;
	}

	/**
	 * Create a Bitmap object from text
	 * 
	 * @param Tf            Typeface object
	 * @param isBold        Bold
	 * @param isItalic      Italic
	 * @param isUnderline   Underline
	 * @param text          Text
	 * @param paper_width
	 *            Paper width : dots
	 * @param textSize
	 *            Font size
	 * @param iAlign
	 *            Text Align : left, center, right
	 * @return Bitmap Obj
	 */
	private Bitmap DravalorDrawText(Typeface Tf, boolean isBold, boolean isItalic, boolean isUnderline, String text, int paper_width, int textSize, int iAlign) {
		final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);

		if (Tf != null)
			textPaint.setTypeface(Tf);

		// Bold is faked by the paint, and italic is a horizontal skew of -0.25; false resets the
		// skew to 0.
		textPaint.setFakeBoldText(isBold);
		if(isItalic) textPaint.setTextSkewX(-0.25f);
		else textPaint.setTextSkewX(0.0f);
		textPaint.setUnderlineText(isUnderline);

		textPaint.setTextSize(textSize);

		StaticLayout mTextLayout = null;

		switch (iAlign) {
		default:
		case 0: {
			mTextLayout = new StaticLayout(text, textPaint, paper_width,
					Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

			break;
		}
		case 1: {
			mTextLayout = new StaticLayout(text, textPaint, paper_width,
					Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
			break;
		}
		case 2: {
			mTextLayout = new StaticLayout(text, textPaint, paper_width,
					Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, false);

			break;
		}
		}

		// Create bitmap
		final Bitmap b = Bitmap.createBitmap(paper_width,
				mTextLayout.getHeight(), Bitmap.Config.RGB_565);

		// Create canvas with bitmap, to draw on it
		final Canvas c = new Canvas(b);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);

		// Draw the white background
		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);

		// Draw the text on the canvas
		mTextLayout.draw(c);
		c.restore();

		return b;
	}

	/**
	 * Print image from text
	 * 
	 * @param strText
	 *            Text
	 * @param nPaperWidth
	 *            Paper width : dots
	 * @param nTextSize
	 *            Font size
	 * @param nYPos
	 *            Print yPos : dots
	 * @param nAlign
	 *            Text Align : left, center, right
	 * @throws IOException
	 */	
	public void printAndroidFont(String strText, int nPaperWidth, int nTextSize, int nYPos, int nAlign) throws IOException {
		// Draws the text across the full paper width and sends it as an uncompressed graphic at x
		// 0 and y nYPos; there is no width check and no result code.
		Bitmap croppedBmp = DravalorDrawText(strText, nPaperWidth, nTextSize, nAlign);
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int img[][] = m.getByteArray( croppedBmp );

		byte bimg[] = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		printGraphicC(mConverter.getByteWidth(img.length), img[0].length,0,nYPos,bimg);
	}

	/**
	 * Print image from text
	 * 
	 * @param Tf            Typeface object
	 * @param strText       Text
	 * @param nPaperWidth   Paper width : dots
	 * @param nTextSize     Font size
	 * @param nYPos         y
	 *            Print yPos : dots
	 * @param nAlign        Text Align : left, center, right
	 * @throws IOException
	 */	
	public void printAndroidFont(Typeface Tf, String strText, int nPaperWidth, int nTextSize, int nYPos, int nAlign) throws IOException
	{
		// As above, with an optional typeface.
		Bitmap croppedBmp = DravalorDrawText(Tf, strText, nPaperWidth, nTextSize, nAlign);
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int img[][] = m.getByteArray( croppedBmp );

		byte bimg[] = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		printGraphicC(mConverter.getByteWidth(img.length), img[0].length,0,nYPos,bimg);
	}

	/**
	 * Print image from text
	 * 
	 * @param Tf            Typeface object
	 * @param isBold        Bold
	 * @param strText
	 *            Text
	 * @param nPaperWidth
	 *            Paper width : dots
	 * @param nTextSize
	 *            Font size
	 * @param nYPos
	 *            Print yPos : dots
	 * @param nAlign
	 *            Text Align : left, center, right
	 * @throws IOException
	 */	
	public void printAndroidFont(Typeface Tf, boolean isBold, String strText, int nPaperWidth, int nTextSize, int nYPos, int nAlign) throws IOException
	{
		// Italic and underline are fixed at false in this overload.
		Bitmap croppedBmp = DravalorDrawText(Tf, isBold, false, false, strText, nPaperWidth, nTextSize, nAlign);
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int img[][] = m.getByteArray( croppedBmp );

		byte bimg[] = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		printGraphicC(mConverter.getByteWidth(img.length), img[0].length,0,nYPos,bimg);
	}

	/**
	 * Print image from text
	 * 
	 * @param Tf            Typeface object
	 * @param isBold        Bold
	 * @param isItalic      Italic
	 * @param strText
	 *            Text
	 * @param nPaperWidth
	 *            Paper width : dots
	 * @param nTextSize
	 *            Font size
	 * @param nYPos
	 *            Print yPos : dots
	 * @param nAlign
	 *            Text Align : left, center, right
	 * @throws IOException
	 */	
	public void printAndroidFont(Typeface Tf, boolean isBold, boolean isItalic, String strText, int nPaperWidth, int nTextSize, int nYPos, int nAlign) throws IOException
	{
		// Underline is fixed at false in this overload.
		Bitmap croppedBmp = DravalorDrawText(Tf, isBold, isItalic, false, strText, nPaperWidth, nTextSize, nAlign);
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int img[][] = m.getByteArray( croppedBmp );

		byte bimg[] = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		printGraphicC(mConverter.getByteWidth(img.length), img[0].length,0,nYPos,bimg);
	}

	/**
	 * Print image from text
	 * 
	 * @param Tf            Typeface object
	 * @param isBold        Bold
	 * @param isItalic      Italic
	 * @param isUnderline   Underline
	 * @param strText
	 *            Text
	 * @param nPaperWidth
	 *            Paper width : dots
	 * @param nTextSize
	 *            Font size
	 * @param nYPos
	 *            Print yPos : dots
	 * @param nAlign
	 *            Text Align : left, center, right
	 * @throws IOException
	 */	
	public void printAndroidFont(Typeface Tf, boolean isBold, boolean isItalic, boolean isUnderline, String strText, int nPaperWidth, int nTextSize, int nYPos, int nAlign) throws IOException
	{
		// Passes every style flag through to the renderer, then sends the graphic at x 0.
		Bitmap croppedBmp = DravalorDrawText(Tf, isBold, isItalic, isUnderline, strText, nPaperWidth, nTextSize, nAlign);
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int img[][] = m.getByteArray( croppedBmp );

		byte bimg[] = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		printGraphicC(mConverter.getByteWidth(img.length), img[0].length,0,nYPos,bimg);
	}

	/**
	 * Create a Bitmap object from text
	 * 
	 * @param text
	 *            Text
	 * @param paper_width
	 *            Paper width : dots
	 * @param textSize
	 *            Font size
	 * @return Bitmap Obj
	 */
	private Bitmap DravalorDrawText(String text, int paper_width, int textSize) {
		final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(textSize);

		// The bitmap is sized to the measured text, not paper_width, and rounded up to whole
		// bytes. For example, 101.5 gives 12 full bytes with a remainder of 5, so 13 bytes and 104
		// dots. Empty text measures 0, and Bitmap.createBitmap rejects a zero width.
		float mTextWidth = textPaint.measureText(text);
		int iBytewidth = (int)(mTextWidth / 8.0f);
		int iRemain = (int)(mTextWidth % 8.0f);

		if(iRemain > 0)
			iBytewidth = iBytewidth + 1;

		int iDotwidth = iBytewidth * 8;
		StaticLayout mTextLayout = new StaticLayout(text, textPaint, iDotwidth,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

		// Create bitmap
		final Bitmap b = Bitmap.createBitmap(iDotwidth,
				mTextLayout.getHeight(), Bitmap.Config.RGB_565);

		// Create canvas with bitmap, to draw on it
		final Canvas c = new Canvas(b);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);

		// Draw the white background
		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);

		// Draw the text on the canvas
		mTextLayout.draw(c);
		c.restore();

		return b;
	}

	/**
	 * Create a Bitmap object from text
	 * 
	 * @param Tf
	 *            Typeface object
	 * @param text
	 *            Text
	 * @param paper_width
	 *            Paper width : dots
	 * @param textSize
	 *            Font size
	 * @return Bitmap Obj
	 */
	private Bitmap DravalorDrawText(Typeface Tf, String text, int paper_width, int textSize) {
		final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);

		if (Tf != null)
			textPaint.setTypeface(Tf);

		textPaint.setTextSize(textSize);

		// Same rounding to a multiple of 8 as the overload without a typeface.
		float mTextWidth = textPaint.measureText(text);
		int iBytewidth = (int)(mTextWidth / 8.0f);
		int iRemain = (int)(mTextWidth % 8.0f);

		if(iRemain > 0)
			iBytewidth = iBytewidth + 1;

		int iDotwidth = iBytewidth * 8;
		StaticLayout mTextLayout = new StaticLayout(text, textPaint, iDotwidth,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

		// Create bitmap
		final Bitmap b = Bitmap.createBitmap(iDotwidth,
				mTextLayout.getHeight(), Bitmap.Config.RGB_565);

		// Create canvas with bitmap, to draw on it
		final Canvas c = new Canvas(b);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);

		// Draw the white background
		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);

		// Draw the text on the canvas
		mTextLayout.draw(c);
		c.restore();

		return b;
	}

	/**
	 * Create a Bitmap object from text
	 * 
	 * @param Tf            Typeface object
	 * @param isBold        Bold
	 * @param isItalic      Italic
	 * @param isUnderline   Underline
	 * @param text          Text
	 * @param paper_width   Paper width : dots
	 * @param textSize      Font size
	 * @return              Bitmap Obj
	 */
	private Bitmap DravalorDrawText(Typeface Tf, boolean isBold, boolean isItalic, boolean isUnderline, String text, int paper_width, int textSize) {
		final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);

		if (Tf != null)
			textPaint.setTypeface(Tf);

		textPaint.setFakeBoldText(isBold);
		if(isItalic) textPaint.setTextSkewX(-0.25f);
		else textPaint.setTextSkewX(0.0f);
		textPaint.setUnderlineText(isUnderline);

		textPaint.setTextSize(textSize);

		// Width is measured after bold and skew are set, so the styling affects the rounded width.
		float mTextWidth = textPaint.measureText(text);
		int iBytewidth = (int)(mTextWidth / 8.0f);
		int iRemain = (int)(mTextWidth % 8.0f);

		if(iRemain > 0)
			iBytewidth = iBytewidth + 1;

		int iDotwidth = iBytewidth * 8;
		StaticLayout mTextLayout = new StaticLayout(text, textPaint, iDotwidth,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

		// Create bitmap
		final Bitmap b = Bitmap.createBitmap(iDotwidth,
				mTextLayout.getHeight(), Bitmap.Config.RGB_565);

		// Create canvas with bitmap, to draw on it
		final Canvas c = new Canvas(b);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);

		// Draw the white background
		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);

		// Draw the text on the canvas
		mTextLayout.draw(c);
		c.restore();

		return b;
	}

	/**
	 * Print image from text
	 * 
	 * @param nXpos
	 *            xBase
	 * @param nYpos
	 *            yBase
	 * @param strText
	 *            Text
	 * @param nPaperWidth
	 *            Paper width : dots
	 * @param nTextSize Font size
	 * @return execution result
	 * @throws IOException
	 */	
	public int printAndroidFont(int nXpos, int nYpos, String strText, int nPaperWidth, int nTextSize) throws IOException
	{
		// Returns -1 and sends nothing when the rounded width is wider than nPaperWidth; for
		// example, text rounded to 104 dots on 100-dot paper fails. Otherwise it is sent
		// uncompressed at nXpos, nYpos.
		Bitmap croppedBmp = DravalorDrawText(strText, nPaperWidth, nTextSize);
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int img[][] = m.getByteArray( croppedBmp );

		int nDataWidth = mConverter.getByteWidth(img.length) * 8;

		if(nDataWidth > nPaperWidth)
		{
			return -1;
		}

		byte bimg[] = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		printGraphicC(mConverter.getByteWidth(img.length), img[0].length,nXpos,nYpos,bimg);

		return 0;
	}

	/**
	 * Print image from text
	 * 
	 * @param nXpos
	 *            xBase
	 * @param nYpos
	 *            yBase
	 * @param Tf Typeface object
	 * @param strText
	 *            Text
	 * @param nPaperWidth
	 *            Paper width : dots
	 * @param nTextSize
	 *            Font size
	 * @return execution result
	 * @throws IOException
	 */	
	public int printAndroidFont(int nXpos, int nYpos, Typeface Tf, String strText, int nPaperWidth, int nTextSize) throws IOException
	{
		// Same width check and placement as the untyped overload.
		Bitmap croppedBmp = DravalorDrawText(Tf, strText, nPaperWidth, nTextSize);
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int img[][] = m.getByteArray( croppedBmp );

		int nDataWidth = mConverter.getByteWidth(img.length) * 8;

		if(nDataWidth > nPaperWidth)
		{
			return -1;
		}

		byte bimg[] = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		printGraphicC(mConverter.getByteWidth(img.length), img[0].length,nXpos,nYpos,bimg);

		return 0;
	}

	/**
	 * Print image from text
	 * 
	 * @param nXpos
	 *            xBase
	 * @param nYpos
	 *            yBase
	 * @param Tf Typeface object
	 * @param isBold        Bold
	 * @param strText
	 *            Text
	 * @param nPaperWidth
	 *            Paper width : dots
	 * @param nTextSize
	 *            Font size
	 * @return execution result
	 * @throws IOException
	 */	
	public int printAndroidFont(int nXpos, int nYpos, Typeface Tf, boolean isBold, String strText, int nPaperWidth, int nTextSize) throws IOException
	{
		// Italic and underline are fixed at false; the width check applies as usual.
		Bitmap croppedBmp = DravalorDrawText(Tf, isBold, false, false, strText, nPaperWidth, nTextSize);
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int img[][] = m.getByteArray( croppedBmp );

		int nDataWidth = mConverter.getByteWidth(img.length) * 8;

		if(nDataWidth > nPaperWidth)
		{
			return -1;
		}

		byte bimg[] = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		printGraphicC(mConverter.getByteWidth(img.length), img[0].length,nXpos,nYpos,bimg);

		return 0;
	}

	/**
	 * Print image from text
	 * 
	 * @param nXpos
	 *            xBase
	 * @param nYpos
	 *            yBase
	 * @param Tf Typeface object
	 * @param isBold        Bold
	 * @param isItalic      Italic
	 * @param strText
	 *            Text
	 * @param nPaperWidth
	 *            Paper width : dots
	 * @param nTextSize
	 *            Font size
	 * @return execution result
	 * @throws IOException
	 */	
	public int printAndroidFont(int nXpos, int nYpos, Typeface Tf, boolean isBold, boolean isItalic, String strText, int nPaperWidth, int nTextSize) throws IOException
	{
		// Underline is fixed at false here.
		Bitmap croppedBmp = DravalorDrawText(Tf, isBold, isItalic, false, strText, nPaperWidth, nTextSize);
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int img[][] = m.getByteArray( croppedBmp );

		int nDataWidth = mConverter.getByteWidth(img.length) * 8;

		if(nDataWidth > nPaperWidth)
		{
			return -1;
		}

		byte bimg[] = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		printGraphicC(mConverter.getByteWidth(img.length), img[0].length,nXpos,nYpos,bimg);

		return 0;
	}

	/**
	 * Print image from text
	 * 
	 * @param nXpos
	 *            xBase
	 * @param nYpos
	 *            yBase
	 * @param Tf Typeface object
	 * @param isBold        Bold
	 * @param isItalic      Italic
	 * @param isUnderline   Underline
	 * @param strText
	 *            Text
	 * @param nPaperWidth
	 *            Paper width : dots
	 * @param nTextSize
	 *            Font size
	 * @return execution result
	 * @throws IOException
	 */	
	public int printAndroidFont(int nXpos, int nYpos, Typeface Tf, boolean isBold, boolean isItalic, boolean isUnderline, String strText, int nPaperWidth, int nTextSize) throws IOException
	{
		// Passes all style flags through, then applies the same paper-width check.
		Bitmap croppedBmp = DravalorDrawText(Tf, isBold, isItalic, isUnderline, strText, nPaperWidth, nTextSize);
		ImageLoader m = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int img[][] = m.getByteArray( croppedBmp );

		int nDataWidth = mConverter.getByteWidth(img.length) * 8;

		if(nDataWidth > nPaperWidth)
		{
			return -1;
		}

		byte bimg[] = mConverter.convertBitImageEPL(img, m.getThresHoldValue());

		printGraphicC(mConverter.getByteWidth(img.length), img[0].length,nXpos,nYpos,bimg);

		return 0;
	}

	// Get printer model
	public int getModel()
	{
		// Enqueues the query, waits 100 ms, then reads up to 256 bytes and decodes them with the
		// platform default charset. The first marker found gives 1 and the second gives 2; any
		// other reply gives 0. No reply or an exception gives -1.
		int nModel		= -1;
		byte[] cmd 		= {};
		byte[] szRep 	= new byte[256];

		requestQueue.addRequest(cmd);
		try {			
			Thread.sleep(100);
			int iLen = readByteData(szRep);
			if(iLen > 0)
			{
				String strModel = new String(szRep,0,iLen);
				if(strModel.indexOf("") != -1)
					nModel = 1;
				else if(strModel.indexOf("") != -1)
					nModel = 2;
				else
					nModel = 0;
			}
			else
				nModel = -1;
		} catch (Exception e) {
			nModel = -1;
		}
		return nModel;
	}

	// Get printer status
	public int getStatus()
	{
		// After a 100 ms wait, four or more reply bytes are packed little-endian into one int, and
		// each mask keeps its byte unsigned. For example, 01 02 03 04 gives 0x04030201. One to
		// three bytes give -10; none, or an exception, leave -1.
		int nStatus 	= -1;
		byte[] cmd 		= {};
		byte[] szRep 	= new byte[256];

		requestQueue.addRequest(cmd);
		try {
			Thread.sleep(100);
			int iLen = readByteData(szRep);

			if( iLen >= 4 ) 
				nStatus = (szRep[3] << 24) & 0xff000000 | (szRep[2] << 16) & 0x00ff0000 | (szRep[1] << 8) & 0x0000ff00 | (szRep[0] & 0xff);
			else if( iLen > 0 ) 
				nStatus = -10;
		} catch (Exception e) {

		}
		return nStatus;
	}

	public int CheckBufferFull()
	{
		// Reads at most 4 bytes without waiting first. A reply with bit 3 of the third byte set
		// returns -2, and any other reply returns 0. With only one or two bytes read, status[2] is
		// still 0 from the new array, so the result is 0. No reply returns -1.
		int plValue = -1;
		byte[] cmd 			= {};
		byte[] status 		= new byte[4];
		int iLen	= -1;

		requestQueue.addRequest(cmd);
		try {
			iLen =  readByteData(status);

			if(iLen > 0)
			{
				if ((status[2] & 0x08) == 0x08) {
					plValue = -2;
				}
				else
					plValue = 0;
			}
		} catch (Exception e) {

		}
		return plValue;
	}

	public int printerCheck() {
		// Without a connection, a TimeOutChecker thread runs alongside the blocking read and is
		// interrupted once the read returns. No reply or any exception returns -1.
		int plValue 		= 0;
		byte[] status 		= new byte[4];
		int iLen 	= -1;
		byte[] tmpCmd		= {};
		int iTimeout 		= 5000;

		requestQueue.addRequest(tmpCmd);
		try {
			Thread tThread = null;

			if(connection == null) {
				TimeOutChecker timeChk = new TimeOutChecker(tmpCmd, iTimeout);
				tThread = new Thread(timeChk);
				try 
				{
					tThread.start();
				} 
				catch (Exception e) {
					return -1;
				}
			} 

			iLen =  readByteData(status);

			if(tThread != null && tThread.isAlive()) tThread.interrupt();

			if(iLen > 0)
			{
				// With more than one copy, the first reply only proves the printer answered. The
				// loop then re-sends the query and reads again until the third byte drops both of
				// its low bits, which returns the current value, or until an error bit appears.
				if(nEndPage > 1)
				{		
					// poll until printing ends or an error is reported
					while(true)
					{
						requestQueue.addRequest(tmpCmd);

						iLen =  readByteData(status);

						if(iLen > 0)
						{
							if( (status[2] & 0x02) == 0x02 || (status[2] & 0x01) == 0x01 )
							{
								// Error mapping: first-byte bits 0, 1, 2, 3 and 4 give 4, 2, 0x10,
								// 0x20 and 1, and bits 0, 1 or 5 of the second byte give 8. For
								// example, a first byte of 0x03 gives 6.
								if((status[0] & 0xFF) == 0x00) plValue |= 0;
								if((status[0] & 0x01) == 0x01) plValue |= 4;
								if((status[0] & 0x02) == 0x02) plValue |= 2;
								if((status[0] & 0x04) == 0x04) plValue |= 0x10;
								if((status[0] & 0x08) == 0x08) plValue |= 0x20;
								if((status[0] & 0x10) == 0x10) plValue |= 1;
								if((status[1] & 0x01) == 0x01 || (status[1] & 0x02) == 0x02 || (status[1] & 0x20) == 0x20) plValue |= 8;
								// No error yet: wait 100 ms and poll again; the loop itself has no
								// overall time limit.
								if(plValue == 0x00)
									Thread.sleep(100);
								else
									break;
							}
							else
								return plValue;
						}
						else
							return -1;
					}

					return plValue;

				}
				else
				{
					// With a single copy, the first reply is mapped straight away using the same
					// bit table.
					if((status[0] & 0xFF) == 0x00) plValue |= 0;
					if((status[0] & 0x01) == 0x01) plValue |= 4;
					if((status[0] & 0x02) == 0x02) plValue |= 2;
					if((status[0] & 0x04) == 0x04) plValue |= 0x10;
					if((status[0] & 0x08) == 0x08) plValue |= 0x20;
					if((status[0] & 0x10) == 0x10) plValue |= 1;
					if((status[1] & 0x01) == 0x01 || (status[1] & 0x02) == 0x02 || (status[1] & 0x20) == 0x20) plValue |= 8;
					return plValue;
				}
			} else return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Only appends a line to the buffer and sends nothing, so it must come before the endPage or
	 * other command whose enqueue carries it out. printQRCode, printDataMatrix and printPDF417
	 * clear the buffer first and would drop it.
	 */
	public void paperCut(boolean bFeed) {
		if(bFeed)
			addTokenLast("");	
		else
			addTokenLast("");	
	}

	public void asbEnable()
	{
		// Enqueues its bytes right away and bypasses stringBuffer, so any pending buffered text is
		// not sent with it.
		byte[] mCmd = {};
		requestQueue.addRequest(mCmd);
	}
}
