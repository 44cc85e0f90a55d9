/*
 * Reads one response of up to 259 bytes from the port mediator's input stream within a time limit,
 * using a worker thread that polls the stream while the caller waits. readData creates a new
 * ReadICRThread for each call and waits up to timeOut ms. If the worker is still alive, it
 * interrupts and joins it. It then copies the worker's bytes into the caller's array, cut to fit.
 */
package com.dravalor.jpos.request;

import com.dravalor.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;

public class BlockingReadICR{
    private static final String TAG = "ReadICRThread RThread";
    private int timeOut;
    private long startTime = System.currentTimeMillis();
    private RequestQueue queue;
    private InputStream inputStream;

    public BlockingReadICR() {
        this(4000);
    }

    public BlockingReadICR(int timeOut) {
        this.timeOut = timeOut;
        queue = RequestQueue.getInstance();

        inputStream = PortMediator.getInstance().getIs();
    }

    public int readData(byte[] array) throws InterruptedException {

        int i = -1;

        ReadICRThread icrThread = new ReadICRThread();
        Thread t1 = new Thread(icrThread);

        t1.start();

        long startTime = System.currentTimeMillis();

        while(t1.isAlive() && (System.currentTimeMillis() - startTime <= timeOut)){
            Thread.sleep(100);
        }

        if(t1 != null){
            if (t1.isAlive()) {
                // The interrupt lands in the worker's sleep, whose InterruptedException is
                // swallowed so run ends; join then waits, so size and buffer are read only after
                // the worker stops.
                t1.interrupt();
                t1.join();
            }
        }

        int rsize = icrThread.getSize();

        if(rsize == 0){
            Thread.sleep(100);
            i = -1;
        }
        
        else {
        	
        	byte[] data = icrThread.getBuffer();
        	
        	// The worker's array was sized to exactly the bytes read, so this returns the smaller
        	// of the two lengths; e.g. 120 bytes received into a 100-byte array copy 100 and
        	// return 100.
        	if (data.length > array.length) {
        		System.arraycopy(data, 0, array, 0, array.length);
        		i = array.length;
        	}else {
            	
                System.arraycopy(data, 0, array, 0, data.length);
                i = data.length;	
        	}
        }

        return i;
    }

    class ReadICRThread implements Runnable {
        private byte[] readData;
        int totalrin = 0;
		
        @Override
		public void run() {
            int rin;
            boolean loop = true;
            byte temp[] = new byte[259];
            // Writes the outer startTime field; readData keeps its own local start, so the
            // worker's deadline begins a little later than the caller's.
            startTime = System.currentTimeMillis();
            try {
                Thread.sleep(100);
                while (loop) {
                    if (inputStream.available() > 0) {
                        if ((rin = inputStream.read(temp, 0, temp.length)) > 0) {
                            setBuffer(temp,0,rin);
                            totalrin +=rin;
                        }
                        // Only a single read is performed
						return;
                    }

                    long currentTime =  System.currentTimeMillis();

                    // Measured from the start of this read.
                    if((currentTime - startTime) > timeOut){
                        loop = false;
                    }
                    Thread.sleep(125);
                }
            } catch(IOException | InterruptedException e){
            }
        }

        public synchronized byte[] getBuffer() {

			return readData;

        }

        public synchronized int getSize(){
        	return totalrin;
		}

        public synchronized void setBuffer(byte[] bt,int off,int len) {

            readData = new byte[len-off];
            System.arraycopy(bt, off, readData, 0,len);
        }
    }
}
