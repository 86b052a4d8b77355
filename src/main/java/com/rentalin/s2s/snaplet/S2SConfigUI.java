/*
 * Applet panel that makes sure a broker-managed snaplet exists and runs. It shows whether the
 * snaplet's management console is running and lets the user start or stop it, open its
 * configuration page, toggle auto-start and close. init creates the broker and calls jbInit, which
 * registers or reuses the snaplet, reads its console and auto-start state and builds the widgets.
 * start repeats the registration check and refreshes the widgets, and stop unregisters the snaplet
 * while its console is stopped. Two inner listeners share the applet's broker, registration name
 * and widgets, call the snaplet by method name through invoke and set the widgets to match.
 */
package com.rentalin.s2s.snaplet;

import com.rentalin.ext.BrokerFactory;
import com.rentalin.ext.FrameworkBroker;
import com.rentalin.ext.FrameworkException;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * User Interface window for the S2S Configuration Servlet
 */
public class S2SConfigUI extends Applet {// Constants
    /**
     * Class name handed to the broker both to look up existing registrations and to create a new
     * snaplet.
     */
    private static final String _class = "net.almevan.frp.config.Main";

    /**
     * Framework Broker instance
     */
    private FrameworkBroker _broker;

    /**
     * The name that this class registered with the broker with.
     */
    private String _regName = "S2S Configuration Service";

    /**
     * Status label
     */
    private Label statusLabel;

    /**
     * Button with the config URL on it - make that so the hot-spot is
     * cool.
     */
    private Button urlButton;

    /**
     * Start, stop and close buttons
     */
    private Button bStart,bStop,bClose;

    /**
     * Is the S2S Configuration Servlet set to start automatically on server
     * reboot?
     */
    private Checkbox autoStart;

    /**
     * URL of the configuration page, built from the code base host.
     */
    private String configURLString;

    /**
     * Initialize the applet
     */
    public void init() {
        // The broker must exist before jbInit, start, stop or either listener runs, since all of
        // them call through it.
        _broker = BrokerFactory.createBroker(getCodeBase());
        // Only the host of the code base is kept, so any port or path in it is dropped; the result
        // always uses https and ends in /s2s/config/.
        configURLString = "https://" + getCodeBase().getHost()+ "/s2s/config/";
        // jbInit puts configURLString on the URL button, so the string has to be set before this
        // call.
        jbInit();
    } // end init

    /**
     * Initilize variables, buttons, etc
     */
    private void jbInit() {

        // Initialize variables
        boolean consoleRunning,
                isAutoStart;
        try {
            // When no snaplet of _class is registered, one is created under the default name and
            // started; otherwise the first registered name replaces _regName, so every later call
            // reaches the existing instance.
            String[] names = _broker.getRegisteredSnaplets(_class);
            if (names.length == 0) {
                _broker.createSnaplet(_class, _regName);
                _broker.startSnaplet(_regName);
            } else {
                // if the class is already registered, don't start it
                _regName = names[0];
                System.out.println(_regName + " already registered");
                // A snaplet that is registered but not running is started again before its console
                // state is queried below.
                Boolean running = (Boolean) _broker.invoke(_regName, "isRunning", null);
                if (!running) {
                    // if administrator has stopped it, start it
                    _broker.startSnaplet(_regName);
                }
            }
            // Both answers come back from invoke as Boolean objects and set the initial state of
            // the status text, the buttons and the checkbox.
            consoleRunning = ((Boolean) _broker.invoke(_regName,"isConsoleRunning",null)).booleanValue();
            isAutoStart = ((Boolean) _broker.invoke(_regName,"isAutoStart",null)).booleanValue();
        }
        catch (Exception e) {
            // Any failure in registration or in the queries shows an error dialog and falls back
            // to console stopped and auto-start off, so the widgets are still built.
            S2SMessageDialog.showS2SMessage(this,_regName+" - Error",new String[]{"Error initializing "+_regName});
            consoleRunning = false;
            isAutoStart = false;
            e.printStackTrace();
        }

        // Initialize the Button listener
        ConfigButtonActionListener cbal = new ConfigButtonActionListener(this);

        // Create the layout
        setLayout(new GridBagLayout());

        // Build up the color buckets/value and set up the UI elements
        int bgColor = 0xCCCCCC;
        try
        {
            // BackgroundColor is read as hex, for example "FFFFFF" gives white. A missing or
            // unparsable value throws NumberFormatException and, like a value of zero, falls back
            // to gray 0xCCCCCC, so pure black cannot be chosen.
            bgColor = Integer.parseInt(getParameter("BackgroundColor"), 16);
            if (bgColor == 0)
                bgColor = 0xCCCCCC;
        }
        catch(NumberFormatException nfe) {
            bgColor = 0xCCCCCC;
        }

        // Set the background color
        setBackground(new Color(bgColor));

        // Display Console Status
        statusLabel = new Label();
        // The label and the checkbox get the same color explicitly so they match the applet
        // background.
        statusLabel.setBackground(new Color(bgColor));
        statusLabel.setFont(new Font("Dialog",Font.BOLD,12));
        if (consoleRunning) {
            statusLabel.setText("Server to Server Management Console is running");
        }
        else {
            statusLabel.setText("Server to Server Management Console is stopped");
        }
        // Grid rows: 0 holds the status label and 1 the URL button, each spanning all three
        // columns; 2 holds Start, Stop and Close with equal horizontal weight; 3 holds the
        // auto-start checkbox.
        add( statusLabel, buildGridBagConstraints(0,0,3,1,
                         0,.5,GridBagConstraints.NORTHWEST,
                         GridBagConstraints.NONE,new Insets(5,5,0,5),0,0));

        // Display the Configuration URL value
        urlButton = new Button(configURLString);
        urlButton.setForeground(Color.blue);
        urlButton.setFont(new Font("Dialog",Font.BOLD,12));
        // The configuration page can only be opened while the console runs.
        urlButton.setEnabled(consoleRunning);
        urlButton.addActionListener(cbal);
        add(urlButton,buildGridBagConstraints(0,1,3,1,
                         0,.5,GridBagConstraints.NORTH,
                         GridBagConstraints.NONE,new Insets(5,5,0,5),0,0));

        // Start button
        bStart = new Button("Start");
        // Start and Stop are always set as opposites here and in every later update, so exactly
        // one of them is enabled.
        bStart.setEnabled(!consoleRunning);
        bStart.setFont(new Font("Dialog",Font.BOLD,12));
        bStart.addActionListener(cbal);
        add(bStart,buildGridBagConstraints(0,2,1,1,
                            1,.5,GridBagConstraints.NORTH,
                            GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0));

        // Stop button
        bStop = new Button("Stop");
        bStop.setEnabled(consoleRunning);
        bStop.setFont(new Font("Dialog",Font.BOLD,12));
        bStop.addActionListener(cbal);
        add(bStop,buildGridBagConstraints(1,2,1,1,
                            1,.5,GridBagConstraints.NORTH,
                            GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0));

        // Close button
        bClose = new Button("Close");
        bClose.setFont(new Font("Dialog",Font.BOLD,12));
        bClose.addActionListener(cbal);
        add(bClose,buildGridBagConstraints(2,2,1,1,
                            1,.5,GridBagConstraints.NORTH,
                            GridBagConstraints.HORIZONTAL,new Insets(5,5,0,5),0,0));

        // Auto Start Checkbox
        autoStart = new Checkbox("Auto-start this process if the server reboots");
        autoStart.setBackground(new Color(bgColor));
        autoStart.setFont(new Font("Dialog",Font.BOLD,12));
        autoStart.setState(isAutoStart);
        autoStart.addItemListener(new AutoStartItemListener(this));

        add(autoStart,buildGridBagConstraints(0,3,3,1,
                        0,.5,GridBagConstraints.NORTH,
                        GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
    }

    /**
     * Runs each time the applet starts. It repeats jbInit's registration steps, so a snaplet
     * unregistered by stop is created again, then refreshes the label, buttons and checkbox from
     * the snaplet's current state. Errors are only printed, and the widgets keep their previous
     * state.
     */
    public void start() {
        try {
            String[] names = _broker.getRegisteredSnaplets(_class);
            if (names.length == 0) {
                _broker.createSnaplet(_class, _regName);
                _broker.startSnaplet(_regName);
            } else {
                // if the class is already registered, don't start it
                _regName = names[0];
                System.out.println(_regName + " already registered");
                Boolean running = (Boolean) _broker.invoke(_regName, "isRunning", null);
                if (!running) {
                    // if administrator has stopped it, start it
                    _broker.startSnaplet(_regName);
                }
            }

            boolean consoleRunning = ((Boolean) _broker.invoke(_regName,"isConsoleRunning",null)).booleanValue();
            if (consoleRunning) {
                statusLabel.setText("Server to Server Management Console is running");
                urlButton.setEnabled(true);
            }
            else {
                statusLabel.setText("Server to Server Management Console is stopped");
                urlButton.setEnabled(false);
            }
            bStart.setEnabled(!consoleRunning);
            bStop.setEnabled(consoleRunning);

            boolean isAutoStart = ((Boolean) _broker.invoke(_regName,"isAutoStart",null)).booleanValue();
            autoStart.setState(isAutoStart);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Unregisters the snaplet when the applet stops, but only while its console is stopped, so a
     * running console stays registered after the page is left.
     */
    public void stop()
    {
        try
        {
            String[] names = _broker.getRegisteredSnaplets(_class);
            if (names.length != 0) {
                // don't unregister if the console is still running
                boolean consoleRunning = ((Boolean) _broker.invoke(_regName,"isConsoleRunning",null)).booleanValue();
                if (!consoleRunning) {
                    _broker.unRegisterSnaplet(_regName);
                }
            }
        }
         catch (FrameworkException fe)  {
            fe.printStackTrace();
         }
         catch (IOException ioe) {
            ioe.printStackTrace();
         }
    }

    public void destroy()
    {

    }

    /**
     * Copies each argument into a fresh GridBagConstraints, so every add call gets its own
     * constraints object.
     */
    private GridBagConstraints buildGridBagConstraints(int gridx,
                                                       int gridy,
                                                       int gridwidth,
                                                       int gridheight,
                                                       double weightx,
                                                       double weighty,
                                                       int anchor,
                                                       int fill,
                                                       Insets insets,
                                                       int ipadx,
                                                       int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx; gbc.gridy = gridy;
        gbc.gridwidth = gridwidth; gbc.gridheight = gridheight;
        gbc.weightx = weightx; gbc.weighty = weighty;
        gbc.anchor = anchor; gbc.fill = fill;
        gbc.insets = insets;
        gbc.ipadx = ipadx; gbc.ipady = ipady;
        return gbc;
    }

    /**
     * GUI action listener class
     */
    class ConfigButtonActionListener implements ActionListener {
        /**
         * Used for the cursor, for stop() and as the dialog owner; the widgets are reached through
         * the enclosing applet.
         */
        private S2SConfigUI parent;

        ConfigButtonActionListener(S2SConfigUI applet) {
            parent = applet;
        }
        public void actionPerformed(ActionEvent e) {
            // Chooses the action by comparing the event source by identity with the four button
            // fields.
            Button hotButton = (Button) e.getSource();
            if (hotButton == bStart) {
                // The Start button has been hit - start the S2S Configuration Servlet
                try {
                    // The console is asked first; if it is already running no start call is made,
                    // yet the success branch below still runs and sets the widgets to the running
                    // state.
                    boolean consoleRunning = ((Boolean) _broker.invoke(_regName,"isConsoleRunning",null)).booleanValue();
                    if (!consoleRunning) {
                        // The wait cursor covers the blocking startConsole call and is reset on
                        // both success and failure.
                        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        _broker.invoke(_regName,"startConsole",null);
                        parent.setCursor(Cursor.getDefaultCursor());
                    }
                }
                catch (Exception ex) {
                    parent.setCursor(Cursor.getDefaultCursor());
                    // On failure the widgets return to the stopped state, and the exception
                    // message is shown as a second line of the dialog.
                    statusLabel.setText("Server to Server Management Console was not started successfully");
                    // Sizes the label to fit its new, longer text.
                    statusLabel.setSize(statusLabel.getPreferredSize());
                    urlButton.setEnabled(false);
                    bStart.setEnabled(true);
                    bStop.setEnabled(false);
                    S2SMessageDialog.showS2SMessage(parent,_regName+" - Error",new String[]{"Unable to start the "+_regName,ex.getMessage()});
                    return;
                }
                statusLabel.setText("Server to Server Management Console has started successfully");
                statusLabel.setSize(statusLabel.getPreferredSize());
                bStart.setEnabled(false);
                bStop.setEnabled(true);
                urlButton.setEnabled(true);
            }
            else if (hotButton == bStop) {
                // The Stop button has been hit - stop the S2S Configuration Servlet
                try {
                    // As with Start, the console is only told to stop if it reports running;
                    // otherwise the success branch runs directly.
                    boolean consoleRunning = ((Boolean) _broker.invoke(_regName,"isConsoleRunning",null)).booleanValue();
                    if (consoleRunning) {
                        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        _broker.invoke(_regName,"stopConsole",null);
                        parent.setCursor(Cursor.getDefaultCursor());
                    }
                }
                catch (Exception ex) {
                    parent.setCursor(Cursor.getDefaultCursor());
                    // After a failed stop the console is treated as still running: Stop stays
                    // enabled, Start disabled, and the URL button is left as it was.
                    bStop.setEnabled(true);
                    bStart.setEnabled(false);
                    statusLabel.setText("Server to Server Management Console was not stopped successfully");
                    statusLabel.setSize(statusLabel.getPreferredSize());
                    S2SMessageDialog.showS2SMessage(parent,_regName+" - Error",new String[]{"Unable to stop the "+_regName,ex.getMessage()});
                    return;
                }
                bStop.setEnabled(false);
                bStart.setEnabled(true);
                statusLabel.setText("Server to Server Management Console has stopped successfully");
                statusLabel.setSize(statusLabel.getPreferredSize());
                urlButton.setEnabled(false);
                System.out.println(_regName+" stopped");
            }
            else if (hotButton == bClose) {
                // Close this applet - and return to the ReturnURL
                try {
                    // Closing runs the same unregister check as stop before navigating. Any
                    // exception, including one from a missing or malformed ReturnURL, shows the
                    // error dialog instead.
                    parent.stop();

                    getAppletContext().showDocument(new URL(getParameter("ReturnURL")));

                }
                catch (Exception ex) {
                    S2SMessageDialog.showS2SMessage(parent,_regName+" - Error",new String[]{"Unable to open page: "+getParameter("ReturnURL")});
                }
            }
            else if (hotButton == urlButton) {
                // Open up the configuration page for the S2S configuration servlet
                try {
                    // configURLString is set in init, so this check only matters if init has not
                    // run.
                    if (configURLString != null)
                        getAppletContext().showDocument(new URL(configURLString));
                }
                catch (MalformedURLException mue) {
                    S2SMessageDialog.showS2SMessage(parent,_regName+" - Error",new String[]{"Unable to open page: "+configURLString});
                }
            }
        }
    }

    /**
     * Item listener class for auto start on reboot checkbox
     */
    class AutoStartItemListener implements ItemListener {
        private S2SConfigUI parent;
        AutoStartItemListener(S2SConfigUI applet) {
            parent = applet;
        }

        /**
         * Writes the new checkbox state twice: to the broker's auto-start setting and to the
         * snaplet through setIsAutoStart. Broker and I/O failures show an error dialog, and the
         * checkbox keeps its new state.
         */
        public void itemStateChanged(ItemEvent e) {
            try
            {
                _broker.enableAutoStart(_regName,autoStart.getState());
                _broker.invoke(_regName,"setIsAutoStart",
                                new Object[]{new Boolean(autoStart.getState())});
            }
            catch (FrameworkException fe)
            {
                S2SMessageDialog.showS2SMessage(parent,_regName+" - Error",new String[]{"Error saving Auto Start value"});
            }
            catch (IOException ioe) {
                S2SMessageDialog.showS2SMessage(parent,_regName+" - Error",new String[]{"Error saving Auto Start value"});
            }
        }
    }
}
