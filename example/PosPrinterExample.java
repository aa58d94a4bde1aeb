package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bririvo.Modules.posPrinter.PosPrinterModule;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import printers.StandInPrinters;

/**
 * The start: it does the engine's part for one JavaScript call. Under Robolectric it installs the
 * stand-in printers, creates UZWebView and PosPrinterModule as the engine does, calls
 * jsmethod_METHOD with the JSON params, idles the main looper until the callback comes, then
 * prints the callback and, in hex, what each stand-in printer received (NetPrinter keeps its own).
 * mvn -q test -Dtest=PosPrinterExample -Dmethod=print -Dparams='{"taskList":[...]}' [-Dbluetooth=off]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInPrinters.Adapter.class, StandInPrinters.Printer.class, StandInPrinters.UsbPrinterConnection.class,
        StandInPrinters.UsbPermissionDialog.class})
public class PosPrinterExample {
    @Test
    public void run() throws Exception {
        StandInPrinters.install(!"off".equals(System.getProperty("bluetooth")));
        call(System.getProperty("method", "getUsbPrinters"), System.getProperty("params", "{}"));
        for (Map.Entry<String, ByteArrayOutputStream> printer : StandInPrinters.received.entrySet()) {
            StringBuilder hex = new StringBuilder();
            for (byte b : printer.getValue().toByteArray())
                hex.append(String.format("%02x ", b));
            System.out.println(printer.getKey() + " received: " + hex.toString().trim());
        }
    }

    /** Calls module.METHOD(params) as the engine does and waits up to 30 s for its callback. */
    public static UZModuleContext call(String method, String params) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PosPrinterModule module = new PosPrinterModule(new UZWebView(app));
        UZModuleContext call = new UZModuleContext(params, app);
        PosPrinterModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, call);
        for (int i = 0; i < 3000 && call.answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return call;
    }
}
