package com.dravalor.port.serial.jni;

import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.port.PortMediator;
import com.dravalor.request.android.RequestHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LKSerialPort {

    static {
        // The library must load before any native method runs. If it is missing, class
        // initialisation fails.
        System.loadLibrary("SerialJNI");
    }

    private OutputStream os;
    private InputStream is;
    private FileDescriptor fileDes;
    private boolean connected = false;
    private Thread hThread;

    /**
     * Open serial port device file
     *
     * @param port Path of the serial port device file
     * @param baudrate Baud rate
     * @return 0 on success, -2 if the port could not be opened
     * @throws SecurityException
     * @throws IOException
     */

    public long connect(String port, int baudrate) throws IOException {
        File file = new File(port);


        if (!file.canRead() || !file.canWrite()) {
            Process pc = null;
            try {
                // chmod 666 = rw
                pc = Runtime.getRuntime().exec("/system/bin/su");
                // The trailing exit ends the su shell so that waitFor can return; closing the
                // stream sends the buffered commands.
                String tmp = "chmod 666 " + file.getAbsolutePath() + "\n" + "exit\n";
                pc.getOutputStream().write(tmp.getBytes());
                pc.getOutputStream().close();
                // Success needs su exit code 0 and a fresh check of both permissions. Every
                // failure, including this throw, surfaces as an unchecked SecurityException.
                if ((pc.waitFor() != 0) || !file.canRead() || !file.canWrite()) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SecurityException();
            } finally {
                if (pc != null)
                    pc.destroy();
            }
        }

        fileDes = OpenPort(file.getAbsolutePath(), baudrate);

        // On -2 no streams are created, and connected stays false.
        if (fileDes == null) {
            return -2;
        }

        PortMediator pm = PortMediator.getInstance();
        is = new FileInputStream(fileDes);
        os = new FileOutputStream(fileDes);
        connected = true;
        // Readers take PortMediator's input stream when they are constructed, so they must be
        // built after connect succeeds.
        pm.setIs(is);
        pm.setOs(os);
        hThread = new Thread(new RequestHandler());
        hThread.start();

        return 0;
    }

    /**
     * Close port device
     */
    public void disconnect() throws IOException, InterruptedException {
        RequestQueue rq = RequestQueue.getInstance();

        // 최대 10초 동안 request queue 소진될 때까지 대기
        int count = 0;
        // At most 10 one-second sleeps plus the fixed 2 s, so disconnect can block for up to 12 s.
        while (!rq.isEmpty()) {
            if (count++ >= 10) {
                break;
            }
            Thread.sleep(1000);
        }
        // 추가로 2초 대기 한다.
        Thread.sleep(2000);

        if (hThread != null) {
            hThread.interrupt();
            hThread = null;
        }
        if (os != null) {
            os.close();
            os = null;
        }
        if (is != null) {
            is.close();
            is = null;
        }

        connected = false;
        ClosePort();
    }

    public InputStream getInputStream() throws IOException {
        // Each call wraps the descriptor in a new stream and replaces the field. PortMediator
        // keeps the streams set in connect.
        if (fileDes != null)
            is = new FileInputStream(fileDes);
        return is;
    }

    public OutputStream getOutputStream() throws IOException {
        if (fileDes != null)
            os = new FileOutputStream(fileDes);
        return os;
    }

    public boolean isConnected() {
        return connected;
    }

    // JNI
    public native FileDescriptor OpenPort(String strDevPath, int baudrate);

    // JNI
    public native void ClosePort();
}
