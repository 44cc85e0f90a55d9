/*
 * Prints one EPL label and one EPOST form on the printer at the given address and port.
 *
 * Run (after mvn -B -q compile): java -cp target/classes examples/PrintExample.java 127.0.0.1 9100
 */
import com.dravalor.jpos.printer.EPLPrinter;
import com.dravalor.jpos.printer.EPOSTPrinter;
import com.dravalor.port.android.WiFiPortConnection;

public class PrintExample {

    public static void main(String[] args) throws Exception {
        WiFiPortConnection connection = new WiFiPortConnection();
        connection.connect(args[0], Integer.parseInt(args[1]));

        EPLPrinter label = new EPLPrinter(connection);
        label.setupPrinter("100", "50", 0, "3", "0", 8, 4, 0);
        label.printDeviceFont(20, 20, 0, 3, 1, 1, 0, "HELLO LABEL");
        label.printBarCode(20, 80, 0, "1", 2, 4, 60, 1, "123456789");
        label.endPage(1);

        EPOSTPrinter form = new EPOSTPrinter(connection);
        form.Printer_drawBox(10, 10, 300, 100, 2);
        form.printGS1(0, "GS1-128", 2, 50, 20, 40, "0112345678901234" + "10ABC");
        System.out.println("result: " + form.Printer_checkResult(3000));

        connection.disconnect();
    }
}
