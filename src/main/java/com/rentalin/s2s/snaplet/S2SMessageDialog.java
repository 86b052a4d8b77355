/*
 * Modal AWT message box that shows an array of text lines above an OK button, centered over the
 * frame that holds a given component. formatMessages wraps long lines and layoutMessage places one
 * Label per line, leaving y at the next free row. The constructor then puts the OK button on that
 * row and packs. Clicking OK or closing the window disposes the dialog.
 */
package com.rentalin.s2s.snaplet;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 *
 * <p>Title: S2SMessageDialog class</p>
 * <p>Description: The S2S Message Modal Dialog class</p>
 */
public class S2SMessageDialog extends Dialog implements ActionListener {

    /**
     * Next free grid row; layoutMessage sets it and the OK button takes it.
     */
    private int y = 0;
    /**
     * Longest line, in characters, that formatMessages leaves unwrapped.
     */
    private static int MESSAGE_WIDTH = 50;

    public S2SMessageDialog(Frame parent,
                            String title,
                            boolean modal,
                            String[] message) {
        super(parent, title, modal);

        setLayout(new GridBagLayout());
        layoutMessage(formatMessages(message));
        Button okButton = new Button("OK");
        okButton.addActionListener(this);
        add(okButton,buildGridBagConstraints(0,y++,1,1,0.5,0.5,
                        GridBagConstraints.NORTH,
                        GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));

        addWindowListener(new WindowAdapter() {
             public void windowClosing(WindowEvent event) {
                event.getWindow().dispose();
            }
        });
        // Packing here gives the dialog its real size before showS2SMessage reads getSize to
        // center it.
        this.pack();
    }

    public static void showS2SMessage(Frame parent,
                                      String title,
                                      String[] message) {
        S2SMessageDialog md = new S2SMessageDialog(parent, title, true, message);
        Point point = parent.getLocationOnScreen();
        // Centers the dialog on the parent. Example: a parent at (100,200) sized 400x300 and a
        // dialog of 200x100 give x = 100 + 200 - 100 = 200 and y = 200 + 150 - 50 = 300.
        md.setLocation(  point.x + ((parent.getSize()).width / 2 -
                                    (md.getSize()).width / 2),
                         point.y + ((parent.getSize()).height / 2 -
                                    (md.getSize()).height / 2) );
        // The dialog is modal, so this call blocks until OK or the window close disposes it.
        md.setVisible(true);
    }

    static public void showS2SMessage(Component parent,
                                      String title,
                                      String[] message) {
        // The dialog needs a Frame owner, so the component's enclosing frame is looked up first.
        showS2SMessage(getFrame(parent),title,message);
    }

    public void actionPerformed(ActionEvent e) {
        this.dispose();
    }

    /**
     * Returns the component itself if it is a Frame, else the nearest Frame up its parent chain,
     * or null if there is none.
     */
    private static Frame getFrame(Component comp) {
        Component c = comp;
        if (c instanceof Frame) {
            return (Frame) c;
        } else {
            while ((c = c.getParent()) != null) {
                if (c instanceof Frame) {
                    return (Frame) c;
                }
            }
        }
        return null;
    }

    /**
     * display all the messages being passed into this Modal Dialog
     * @param message string array of messages
     */
    private void layoutMessage(String[] message) {
        // Each line takes its own row, 0 to n-1. y ends at n so the OK button sits below the text,
        // and an empty array puts it on row 1.
        for (int i = 0; i < message.length; i++) {
            add(new Label(message[i]),buildGridBagConstraints(0,i,1,1,.5,.5,
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(5,5,0,5),0,0));
            y=i;
        }
        y++;
    }

    /**
     * split messages longer than MESSAGE_WIDTH into several lines
     * @param messages string array of messages
     * @return string array of messages
     */
    private String[] formatMessages(String[] messages) {
        if ( (messages == null || messages.length == 0) )
            return messages;
        ArrayList al = new ArrayList();
        for (int i=0;i<messages.length;i++)
        {
            if (messages[i].length() > MESSAGE_WIDTH) {
                StringBuffer sb = new StringBuffer();
                // Spaces come back as tokens too, so they count toward the width and stay in the
                // text. Example: ten five-letter words (59 chars) reach 48 after eight words and
                // their spaces, and the ninth word would make 53. So a 48-char line ending in a
                // space is emitted, and the last 11 chars form the second line.
                StringTokenizer st = new StringTokenizer(messages[i]," ",true);
                int count=0;
                while (st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    // A token that would pass the width closes the current line and starts the
                    // next, so a line may begin with a space.
                    if ((count+token.length()) > MESSAGE_WIDTH)
                    {
                        al.add(sb.toString());
                        count = token.length();
                        sb = new StringBuffer(token);
                    }
                    else
                    {
                        sb.append(token);
                        count+=token.length();
                    }
                }
                // Adds the final partial line, which the loop never flushes.
                al.add(sb.toString());
            }
            else
                al.add(messages[i]);
        }
        String[] sArray = new String[al.size()];
        return (String[]) al.toArray(sArray);
    }

    /**
     * Same helper as the applet's: copies each argument into a new GridBagConstraints for one add
     * call.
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
}
