package solranex;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import Common.Log;
import Common.settings.SettingsStore;

/**
 * The frame of the main window: it keeps the program's settings and handles File > Exit.
 */
public class MainFrame extends JFrame {
    /**
     * Remembers the last directory of the archive chooser; written back on exit.
     */
    final SettingsStore settings = new SettingsStore("solranex");

    /**
     * Exit: saves the settings, closes an open log, disposes the frame and ends the program.
     */
    static void handleAction(MainFrame frame, ActionEvent event) {
        // Settings are saved and the log is closed first, because System.exit ends the program and
        // nothing after it runs.
        frame.settings.save();
        Log.closeLog();
        frame.dispose();
        System.exit(0);
    }
}
