// Example applet host: does the browser's part for S2SConfigUI and no more. The code base is the
// system property codebase (http://localhost/ by default); the applet parameters come from
// name=value arguments; showDocument prints the address it is asked to open.
import com.rentalin.s2s.snaplet.S2SConfigUI;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The same object serves as the applet's stub and as its context, so getAppletContext hands back
 * this host, and showDocument and showStatus are answered here too.
 */
public class ExampleAppletHost implements AppletStub, AppletContext {
    private final Map<String, String> params = new HashMap<>();
    private final URL codeBase;

    /**
     * Each argument is split at its first '=' only, so "ReturnURL=a=b" gives ReturnURL the value
     * "a=b". An argument without '=' maps its whole text to the empty string, and a repeated name
     * keeps its last value. A malformed codebase property makes the constructor throw
     * MalformedURLException before any parameter is read.
     */
    ExampleAppletHost(String[] args) throws MalformedURLException {
        codeBase = new URL(System.getProperty("codebase", "http://localhost/"));
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
    }

    /**
     * The stub is set before init, so getParameter works during init. The frame is shown before
     * init and start, and validate runs afterwards to lay out whatever components the applet
     * added.
     */
    public static void main(String[] args) throws MalformedURLException {
        S2SConfigUI applet = new S2SConfigUI();
        applet.setStub(new ExampleAppletHost(args));
        Frame frame = new Frame("S2S Configuration");
        frame.add(applet);
        frame.setSize(560, 220);
        frame.addWindowListener(new WindowAdapter() {
            // Closing the window runs the applet's stop and destroy, in the order a browser would,
            // before the process exits.
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }

    public boolean isActive() { return true; }
    /**
     * The document base is the code base.
     */
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    /**
     * A name that was never passed gives null.
     */
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    /**
     * No audio, images or other applets are available, so each of these lookups gives null or
     * nothing.
     */
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) { System.out.println("Open page: " + url); }
    /**
     * The target frame is ignored, and the address is printed as for the single-argument call.
     */
    public void showDocument(URL url, String target) { showDocument(url); }
    public void showStatus(String status) { System.out.println(status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
