/*
 * Drives S2SConfigUI end to end. Each test opens the applet in a real AWT Frame through Host,
 * which supplies the parameters and records the pages it is asked to open. Buttons are pressed by
 * calling their listeners directly, and the results are read from the status label, the enabled
 * state of the controls and any dialog. The snaplet registry is static in FrameworkBroker, so its
 * state survives between tests; cleanUp therefore stops and unregisters every Main snaplet, joins
 * its thread, stops Jetty and disposes the frames. settings runs once and points FRPGlobals, the
 * console and the HTTPS trust store at temporary files and a free port.
 */
package com.rentalin.s2s.snaplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentalin.ext.BrokerFactory;
import com.rentalin.ext.FrameworkBroker;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.almevan.frp.config.Main;
import net.almevan.frp.config.Server;
import net.almevan.frp.engine.FRPGlobals;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the management page, the snaplet and the console do, through the program's own classes,
 * the framework's stand-in, FRPGlobals on a temporary file and Jetty on a free port.
 */
public class S2SConfigUITest {
    /**
     * Class name the broker filters registrations by.
     */
    private static final String MAIN = "net.almevan.frp.config.Main";
    /**
     * Name the applet is expected to register when no registration exists yet.
     */
    private static final String NAME = "S2S Configuration Service";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File settings;
    /**
     * Chosen by binding port 0 and closing that socket, so the port was free at that moment.
     */
    private static int port;
    /**
     * FrameworkBroker keeps one static registry, so this broker sees every snaplet registered in
     * the process.
     */
    private final FrameworkBroker broker = BrokerFactory.createBroker(null);
    private final List<Frame> frames = new ArrayList<>();
    /**
     * Addresses passed to Host.showDocument, in call order.
     */
    private final List<String> opened = new ArrayList<>();
    private S2SConfigUI applet;

    @BeforeClass
    public static void settings() throws Exception {
        String keystore = new File(tmp.getRoot(), "console.p12").getPath();
        // Creates a one-day RSA key for localhost, with a matching SAN, so the HTTPS hostname
        // check in page() passes. The same file is the console's keystore and the client's trust
        // store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "s2s", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "1", "-keystore", keystore,
                "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        settings = new File(tmp.getRoot(), "frp.properties");
        // These properties must be set before the first FRPGlobals.getInstance call, because the
        // singleton reads frp.globals only once, in its field initializer.
        System.setProperty("frp.globals", settings.getPath());
        System.setProperty("s2s.config.port", String.valueOf(port));
        System.setProperty("s2s.config.keystore", keystore);
        // The default SSL context reads these properties when it is first used, so page() trusts
        // the self-signed certificate.
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @Before
    public void autoStartOff() {
        // Saving writes the file, so each test starts with "false" stored both on disk and in
        // memory.
        FRPGlobals.getInstance().setConfAutoStart("false");
    }

    @After
    public void cleanUp() throws Exception {
        // Runs first so that each snaplet's thread is running before the stopConsole and
        // unregistration below.
        awaitSnapletThreads();
        for (String name : broker.getRegisteredSnaplets(MAIN)) {
            broker.invoke(name, "stopConsole", null);
            broker.unRegisterSnaplet(name);
            // Unregistering stops the snaplet; joining then waits for its thread, which is named
            // after the registration, to finish.
            joinThreads(name);
        }
        // Also stops a console started directly by Main.main or by a Main instance.
        Server.stopJetty();
        frames.forEach(Frame::dispose);
    }

    @Test
    public void openingThePageRegistersTheServiceAndFollowsTheConsole() throws Exception {
        // "FFFFFF" parses as the hex colour white.
        open("BackgroundColor=FFFFFF");
        assertArrayEquals(new String[]{NAME}, broker.getRegisteredSnaplets(MAIN));
        assertTrue(invoke("isRunning", NAME));
        assertEquals("Server to Server Management Console is stopped", status());
        assertControls(false);
        assertEquals(Color.WHITE, applet.getBackground());

        // "white" is not hex, so the background falls back to 0xCCCCCC. The registration from the
        // first open is reused, so there is still only one name.
        open("BackgroundColor=white");
        assertEquals(new Color(0xCCCCCC), applet.getBackground());
        assertArrayEquals(new String[]{NAME}, broker.getRegisteredSnaplets(MAIN));
    }

    @Test
    public void openingThePageTakesAndStartsTheFirstRegisteredName() throws Exception {
        // With a registration already present, the applet adopts its name instead of registering
        // NAME.
        broker.createSnaplet(MAIN, "Earlier Service");
        open();
        assertArrayEquals(new String[]{"Earlier Service"}, broker.getRegisteredSnaplets(MAIN));
        assertTrue(invoke("isRunning", "Earlier Service"));
    }

    @Test
    public void startBringsTheConsoleUpOrReportsWhyNot() throws Exception {
        open();
        // While the test holds the port, Start fails. The dialog's first line names the service
        // and its second line carries the port number.
        try (ServerSocket taken = new ServerSocket(port)) {
            List<String> dialog = pressExpectingDialog("Start");
            assertEquals("Unable to start the " + NAME, dialog.get(0));
            assertTrue(dialog.get(1), dialog.get(1).contains(String.valueOf(port)));
        }
        assertEquals("Server to Server Management Console was not started successfully", status());
        assertControls(false);

        // Once the socket is closed, the same button succeeds.
        press("Start");
        assertEquals("Server to Server Management Console has started successfully", status());
        assertControls(true);
        assertTrue(page().contains("<title>Server to Server Management Console</title>"));
    }

    @Test
    public void stopTakesTheConsoleDown() throws Exception {
        open();
        press("Start");
        press("Stop");
        assertEquals("Server to Server Management Console has stopped successfully", status());
        assertControls(false);
        assertFalse(Server.isRunning());
    }

    @Test
    public void autoStartIsSavedAndStartsALaterSnaplet() throws Exception {
        open();
        // setState fires no ItemEvent in AWT, so the listener is called by hand, as a click would
        // call it.
        Checkbox box = (Checkbox) find("Auto-start this process if the server reboots");
        box.setState(true);
        box.getItemListeners()[0].itemStateChanged(
                new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
        // The choice reaches both the broker registration and the properties file.
        assertTrue(broker.isAutoStartEnabled(NAME));
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(settings)) {
            saved.load(in);
        }
        assertEquals("true", saved.getProperty("conf.autostart"));

        // Leaving with the console stopped unregisters the snaplet, and the join waits for its
        // thread to end. Coming back registers a new snaplet, which reads the saved "true" and
        // starts the console in the background, hence waitFor.
        applet.stop();
        joinThreads(NAME);
        applet.start();
        waitFor(Server::isRunning);
    }

    @Test
    public void urlButtonOpensTheConfigurationPageOfTheCodeBaseHost() throws Exception {
        open();
        press("Start");
        // The button's label is the configuration address built from the code base's host with the
        // https scheme.
        press("https://console.test/s2s/config/");
        assertEquals(List.of("https://console.test/s2s/config/"), opened);
    }

    @Test
    public void closeUnregistersAStoppedConsoleAndOpensTheReturnURL() throws Exception {
        // Close unregisters the stopped console and opens ReturnURL. On the second open no
        // ReturnURL is given, so Host gives null and the applet reports that it cannot open the
        // page.
        open("ReturnURL=https://console.test/back");
        press("Close");
        assertEquals(0, broker.getRegisteredSnaplets(MAIN).length);
        assertEquals(List.of("https://console.test/back"), opened);

        open();
        assertEquals(List.of("Unable to open page: null"), pressExpectingDialog("Close"));
    }

    @Test
    public void leavingKeepsOnlyARunningConsoleAndComingBackRefreshes() throws Exception {
        open();
        press("Start");
        // Leaving while the console runs keeps the registration. After the console is stopped
        // through the broker, leaving removes it, and coming back registers it again in the
        // stopped state.
        applet.stop();
        assertArrayEquals(new String[]{NAME}, broker.getRegisteredSnaplets(MAIN));

        broker.invoke(NAME, "stopConsole", null);
        applet.stop();
        assertEquals(0, broker.getRegisteredSnaplets(MAIN).length);

        applet.start();
        assertArrayEquals(new String[]{NAME}, broker.getRegisteredSnaplets(MAIN));
        assertEquals("Server to Server Management Console is stopped", status());
        assertControls(false);
    }

    @Test
    public void messageDialogWrapsLongLinesAtSpaces() {
        Frame frame = new Frame();
        frames.add(frame);
        String word = "abcdefghi";
        // Six nine-letter words joined by spaces make 59 characters. The expected result keeps
        // five words plus the trailing space (50 characters) on one label and puts the sixth word
        // on the next. "short" stays whole.
        String longLine = String.join(" ", Collections.nCopies(6, word));
        S2SMessageDialog dialog = new S2SMessageDialog(frame, "t", false, new String[]{"short", longLine});
        assertEquals(List.of("short", String.join(" ", Collections.nCopies(5, word)) + " ", word),
                texts(dialog));
    }

    @Test
    public void snapletStopsItsConsoleWhenStopped() throws Exception {
        // Main runs here on a plain thread, outside the broker. stop must end run, so the join
        // returns and the console is down.
        Main snaplet = new Main();
        Thread thread = new Thread(snaplet);
        thread.start();
        waitFor(snaplet::isRunning);
        snaplet.startConsole();
        assertTrue(Server.isRunning());
        snaplet.stop();
        thread.join();
        assertFalse(Server.isRunning());
        assertFalse(snaplet.isRunning());
    }

    @Test
    public void snapletReportsAnAutoStartThatFails() throws Exception {
        // With auto-start saved as true and the port held, the snaplet's own start fails. The test
        // waits for the bind failure's message to reach the captured stderr, and the finally block
        // restores System.err even when the wait fails.
        FRPGlobals.getInstance().setConfAutoStart("true");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try (ServerSocket taken = new ServerSocket(port)) {
            Main snaplet = new Main();
            Thread thread = new Thread(snaplet);
            thread.start();
            waitFor(() -> err.toString().contains("Failed to bind"));
            snaplet.stop();
            thread.join();
        } finally {
            System.setErr(stderr);
        }
    }

    @Test
    public void mainStartsTheConsoleOnce() throws Exception {
        // A second call must not fail. The page shows the "false" that autoStartOff saved.
        Main.main(new String[0]);
        Main.main(new String[0]);
        assertTrue(page().contains("Auto-start on reboot: false"));
    }

    @Test
    public void autoStartSettingIsTrueInAnyCaseOnly() {
        // "TRUE" counts as true in any letter case, while "yes" does not.
        Main main = new Main();
        FRPGlobals.getInstance().setConfAutoStart("TRUE");
        assertTrue(main.isAutoStart());
        FRPGlobals.getInstance().setConfAutoStart("yes");
        assertFalse(main.isAutoStart());
    }

    /**
     * Each parameter is split at every '=' and only the first two parts are kept. A fresh applet
     * and frame are made on each call, and the method returns only once the snaplet threads run.
     */
    private void open(String... params) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String param : params)
            values.put(param.split("=")[0], param.split("=")[1]);
        applet = new S2SConfigUI();
        applet.setStub(new Host(values));
        Frame frame = new Frame();
        frames.add(frame);
        frame.add(applet);
        frame.setSize(600, 250);
        frame.setVisible(true);
        applet.init();
        applet.start();
        awaitSnapletThreads();
    }

    /** A snaplet stopped before its thread runs misses the stop, as a user's clicks never could. */
    private void awaitSnapletThreads() throws Exception {
        // Polls each registered snaplet's isRunning through the broker until it reports true.
        for (String name : broker.getRegisteredSnaplets(MAIN))
            waitFor(() -> invoke("isRunning", name));
    }

    /**
     * Broker failures become AssertionError, so this can be called inside waitFor's lambdas. The
     * result is cast to Boolean, so it fits only boolean methods.
     */
    private boolean invoke(String method, String name) {
        try {
            return (Boolean) broker.invoke(name, method, null);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** The stand-in names a snaplet's thread after its registration. */
    private static void joinThreads(String name) throws InterruptedException {
        // Joins every live thread carrying that name.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals(name))
                thread.join();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart (about five seconds), then asserts once more so that
        // a timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static String page() throws Exception {
        try (InputStream in = new URL("https://localhost:" + port + "/s2s/config/").openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private Component find(String label) {
        // Searches only the applet's direct children and returns the first Button or Checkbox with
        // that label.
        for (Component c : applet.getComponents())
            if ((c instanceof Button && ((Button) c).getLabel().equals(label))
                    || (c instanceof Checkbox && ((Checkbox) c).getLabel().equals(label)))
                return c;
        throw new AssertionError("No control " + label);
    }

    private String status() {
        // The status text is the label at index 0.
        return ((Label) applet.getComponent(0)).getText();
    }

    private void assertControls(boolean running) {
        assertEquals(!running, find("Start").isEnabled());
        assertEquals(running, find("Stop").isEnabled());
        // The component at index 1 is enabled only while the console runs.
        assertEquals(running, applet.getComponent(1).isEnabled());
    }

    private void press(String label) {
        Button button = (Button) find(label);
        // Listeners run directly on the test thread rather than through the AWT event queue, so
        // their effects are in place when press returns.
        for (ActionListener listener : button.getActionListeners())
            listener.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
    }

    private List<String> pressExpectingDialog(String label) throws Exception {
        // The dialog is disposed once the pressing thread waits in its modal loop: a dispose that
        // comes earlier is lost and leaves that thread blocked.
        Thread presser = Thread.currentThread();
        // Runs on the common pool, because press blocks the test thread inside the modal dialog.
        CompletableFuture<List<String>> dialog = CompletableFuture.supplyAsync(() -> {
            while (true) {
                // Polls every 100 ms until a dialog is showing and the presser is WAITING.
                LockSupport.parkNanos(100_000_000);
                for (Window window : Window.getWindows())
                    if (window instanceof Dialog && window.isShowing()
                            && presser.getState() == Thread.State.WAITING) {
                        // The labels are read before dispose, which lets press return.
                        List<String> texts = texts((Dialog) window);
                        window.dispose();
                        return texts;
                    }
            }
        });
        press(label);
        // Fails if no dialog shows within 10 seconds.
        return dialog.get(10, TimeUnit.SECONDS);
    }

    private static List<String> texts(Container container) {
        List<String> texts = new ArrayList<>();
        for (Component c : container.getComponents())
            if (c instanceof Label)
                texts.add(((Label) c).getText());
        return texts;
    }

    /** The browser's part: code base http://console.test/, the given parameters, opened pages recorded. */
    private class Host implements AppletStub, AppletContext {
        private final Map<String, String> params;

        Host(Map<String, String> params) {
            this.params = params;
        }

        public boolean isActive() { return true; }
        public URL getDocumentBase() { return getCodeBase(); }
        public URL getCodeBase() {
            try {
                return new URL("http://console.test/");
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        }
        public String getParameter(String name) { return params.get(name); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int width, int height) { }
        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { return null; }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return null; }
        /**
         * Records the address instead of opening it; the target in the overload below is ignored.
         */
        public void showDocument(URL url) { opened.add(url.toString()); }
        public void showDocument(URL url, String target) { showDocument(url); }
        public void showStatus(String status) { }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return null; }
    }
}
