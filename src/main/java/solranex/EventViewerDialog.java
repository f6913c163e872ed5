/*
 * Builds a modal timeline dialog for a list of event tracks. It has a sidebar with one button per
 * track, a header strip, and a scrollable grid where each track element becomes a colored button
 * whose width is its frame length times 5 pixels. The constructor first measures the widest row to
 * size the panels, then places the buttons row by row, 25 pixels per track. createFrameButton
 * gives every button a click handler that opens a text popup, which reads program code through
 * appendCodeDetails on CTRL-click. All components use absolute positions, and ViewerResizeListener
 * sizes the three scroll panes from the content panel.
 */
package solranex;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import anim.track.EventTrack;
import anim.track.TrackHeader;
import Common.data.CountedList;
import Common.data.ProgramCodeElement;
import solranex.ui.EventButton;

public final class EventViewerDialog extends JDialog {
    /**
     * Package-private, like the three scroll panes, so ViewerResizeListener can read its size and
     * resize them.
     */
    final JPanel contentPanel = new JPanel();
    final JScrollPane headerScroll;
    private final JPanel headerPanel = new JPanel();
    final JScrollPane sidebarScroll;
    private final JPanel sidebarPanel = new JPanel();
    final JScrollPane trackScroll;
    private final JPanel trackPanel = new JPanel();
    private final CountedList tracks;
    /**
     * One sidebar button per track, indexed in the same order the tracks are iterated; allocated
     * only when the track list is non-empty.
     */
    private EventButton[] frameButtons;
    /**
     * Per track, the frame buttons and the cloned lists of grouped zero-length buttons, in the
     * order they are placed along the row.
     */
    private ArrayList[] frameGroups;

    /**
     * The header keeps a fixed 30-pixel height and the sidebar a fixed 100-pixel width, while each
     * shares one extent with the track panel, so the shared scroll models cover matching ranges.
     */
    private void setPanelSizes(int width, int height) {
        this.headerPanel.setPreferredSize(new Dimension(width, 30));
        this.sidebarPanel.setPreferredSize(new Dimension(100, height));
        this.trackPanel.setPreferredSize(new Dimension(width, height));
    }

    /**
     * Appends each program code element on its own line only when the header, its program count
     * and its extra list are all non-null; otherwise it appends a single notice. Returns the same
     * builder it was given.
     */
    private static StringBuilder appendCodeDetails(TrackHeader header, StringBuilder builder) {
        if (header != null && header.getProgramCount() != null && header.getExtra() != null) {
            Iterator iterator = header.getExtra().iterator();

            while (iterator.hasNext()) {
                ProgramCodeElement element = (ProgramCodeElement) iterator.next();
                builder.append(element).append("\n");
            }
        } else {
            builder.append("Not a programcode frame.");
        }

        return builder;
    }

    /**
     * A null color falls back to light gray. The label is the button text, details becomes the
     * tooltip, and data is what a CTRL-click later reads.
     */
    private EventButton createFrameButton(String label, String details, int x, int y, int width, int height, Color color, Object data) {
        if (color == null) {
            color = Color.LIGHT_GRAY;
        }

        EventButton button;
        (button = new EventButton(color, Color.black)).setLabel(label, Boolean.TRUE);
        button.setTooltip(details, Boolean.TRUE);
        button.setFont(new Font("Arial", Font.PLAIN, 8));
        button.setLocation(x, y);
        button.setSize(width, height);
        button.setPreferredSize(new Dimension(width, height));
        // Data is a TrackHeader for a frame, a list of grouped buttons for a pink group, or null
        // for a track button.
        button.setData(data);
        button.addActionListener((event) -> {
            EventButton source = (EventButton) event.getSource();
            JTextArea area = new JTextArea();
            JScrollPane pane = new JScrollPane(area);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setEditable(false);
            pane.setPreferredSize(new Dimension(500, 500));
            // CTRL-click shows the raw program code
            if ((event.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                StringBuilder builder;
                (builder = new StringBuilder()).append("Programcode details:\n");
                // Null data, as on track buttons, leaves only the heading line in the popup.
                if (source.getData() != null) {
                    if (source.getData() instanceof TrackHeader) {
                        appendCodeDetails((TrackHeader) source.getData(), builder);
                    } else if (source.getData() instanceof ArrayList) {
                        // A list item adds text only if it is an EventButton whose data is a
                        // TrackHeader; any other item is skipped without output.
                        for (Object item : (ArrayList) source.getData()) {
                            EventButton grouped;
                            if (item instanceof EventButton && (grouped = (EventButton) item).getData() != null
                                    && grouped.getData() instanceof TrackHeader) {
                                TrackHeader header = (TrackHeader) grouped.getData();
                                builder.append("--- Next programcode group elem ---\n");
                                appendCodeDetails(header, builder);
                            }
                        }
                    }
                }

                area.setText(builder.toString());
            } else {
                // A plain click shows the label. Pink group buttons carry an empty label, so their
                // details are reachable through the tooltip.
                area.setText(source.getLabel());
            }

            JOptionPane.showMessageDialog(null, pane, "Information", JOptionPane.INFORMATION_MESSAGE);
        });
        return button;
    }

    public EventViewerDialog(Dialog owner, boolean modal, CountedList tracks, String caption) {
        super(owner, true);
        // Neither the header nor the sidebar shows a scroll bar. The
        // header and sidebar are driven only through the models they share with the track view.
        this.headerScroll = new JScrollPane(this.headerPanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.sidebarScroll = new JScrollPane(this.sidebarPanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.trackScroll = new JScrollPane(this.trackPanel);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle("Event viewer");
        this.setMinimumSize(new Dimension(800, 600));
        this.setPreferredSize(new Dimension(800, 600));
        this.pack();
        this.setTitle("Event viewer (Track count: " + (tracks != null ? tracks.size() : "null") + ")" + (caption != null ? ": " + caption : ""));
        this.tracks = tracks;
        // The arrays stay null for an empty list, but the placement loop below then has no tracks
        // to write into them.
        if (!tracks.isEmpty()) {
            this.frameButtons = new EventButton[tracks.size()];
            this.frameGroups = new ArrayList[tracks.size()];
        }

        // With a null layout every child needs an explicit location and size: the setLocation
        // calls here and the sizes set by ViewerResizeListener.
        this.contentPanel.setLayout(null);
        this.headerPanel.setLayout(null);
        JScrollBar headerBar = this.headerScroll.getHorizontalScrollBar();
        this.headerScroll.setLocation(100, 0);
        this.contentPanel.add(this.headerScroll);
        this.sidebarPanel.setLayout(null);
        JScrollBar sidebarBar = this.sidebarScroll.getVerticalScrollBar();
        this.sidebarScroll.setLocation(0, 30);
        this.contentPanel.add(this.sidebarScroll);
        this.trackPanel.setLayout(null);
        // the track view scrolls together with the header and the sidebar
        JScrollBar trackHorizontalBar = this.trackScroll.getHorizontalScrollBar();
        JScrollBar trackVerticalBar = this.trackScroll.getVerticalScrollBar();
        trackHorizontalBar.setModel(headerBar.getModel());
        trackVerticalBar.setModel(sidebarBar.getModel());
        this.trackScroll.setLocation(100, 30);
        this.contentPanel.add(this.trackScroll);
        JButton helpButton;
        (helpButton = new JButton("?")).setLocation(0, 0);
        helpButton.setSize(40, 30);
        helpButton.setPreferredSize(new Dimension(40, 30));
        // Without a margin the "?" fits the 40 pixels instead of being cut to "...".
        helpButton.setMargin(new Insets(0, 0, 0, 0));
        helpButton.addActionListener((event) -> {
            JOptionPane.showMessageDialog(this, "<html><b>GREEN</b> colored track frames contain programcode, <br/><b>ORANGE</b> ones contain nothing (used for idle), <br><b>RED</b> ones are Goto Nodes (current track, all track), <br><b>BLUE</b> ones are Goto destionation labels.<br><b>PINK</b> ones have been grouped together (because of 0 ms keyframe duration),<br> and contain programcode (probably).<br><br>If you click on track frames, you can see detailed information about specific keyframe.<br>If you are using <b>CTRL</b> key with <b>click</b>, programcode will be fully displayed (raw).</html>", "Help", JOptionPane.INFORMATION_MESSAGE);
        });
        this.contentPanel.add(helpButton);
        // These sizes are set again below, once the widest row has been measured.
        this.setPanelSizes(1000, 1000);
        // The listener is registered before the second pack, so the size that pack gives the
        // content panel also lays out the scroll panes.
        ViewerResizeListener resizeListener = new ViewerResizeListener(this);
        this.contentPanel.addComponentListener(resizeListener);
        this.getContentPane().add(this.contentPanel);
        this.pack();
        // maxWidth starts at 1, so with no tracks, or only empty rows, the track panel is 201
        // pixels wide.
        int maxWidth = 1;
        int rowWidth = 0;
        Iterator iterator = tracks.iterator();

        EventTrack track;
        while (iterator.hasNext()) {
            ArrayList elements;
            // Null element lists and null elements add nothing, the same as in the placement loop,
            // so the measured widths match the placed ones.
            if ((elements = (track = (EventTrack) iterator.next()).getElements()) != null) {
                Iterator elementIterator = elements.iterator();

                while (elementIterator.hasNext()) {
                    TrackHeader element;
                    if ((element = (TrackHeader) elementIterator.next()) != null) {
                        rowWidth += element.getFrameLen() * 5;
                    }
                }
            }

            if (rowWidth > maxWidth) {
                maxWidth = rowWidth;
            }

            rowWidth = 0;
        }

        // Example: rows summing to frame lengths 10 and 6 give a widest row of 50 pixels, so the
        // width is 250; three tracks give a height of 3*25+20 = 95.
        this.setPanelSizes(maxWidth + 200, tracks.size() * 25 + 20);
        iterator = tracks.iterator();
        int rowY = 0;
        int frameX = 0;
        int trackIndex = 0;
        // zero length frames are collected and shown as one grouped button
        ArrayList zeroLengthButtons = new ArrayList();

        while (iterator.hasNext()) {
            EventButton trackButton;
            zeroLengthButtons.clear();
            // Tracks whose flags have bit 0x8000 set pass a null color and become light gray; all
            // others are magenta. The null data means a CTRL-click shows only the heading.
            trackButton = this.createFrameButton((track = (EventTrack) iterator.next()).describe(Boolean.TRUE), track.toString(), 0, rowY, 100, 25, (track.getFlags() & 0x8000) != 0 ? null : Color.MAGENTA, null);
            this.sidebarPanel.add(trackButton);
            this.frameButtons[trackIndex] = trackButton;
            this.frameGroups[trackIndex] = new ArrayList();
            this.sidebarPanel.invalidate();
            ArrayList elements;
            if ((elements = track.getElements()) != null) {
                Iterator elementIterator = elements.iterator();

                while (elementIterator.hasNext()) {
                    EventButton frameButton;
                    TrackHeader element;
                    if ((element = (TrackHeader) elementIterator.next()) != null) {
                        // Green marks a program count. Orange "Delay" applies only when there is
                        // no program count and the type flags are null or 0.
                        Color color = null;
                        String label = "";
                        if (element.getProgramCount() != null) {
                            color = Color.GREEN;
                        } else if (element.getTypeFlags() == null || element.getTypeFlags() == 0) {
                            color = Color.ORANGE;
                            label = "Delay";
                        }

                        // Each goto check overrides the color and appends to the label, so a
                        // current-track goto that is also a goto label ends up blue, labelled
                        // "Current Track Goto Node [id: 3], Goto label [id: 3]".
                        if (element.isAllTrackGoto()) {
                            color = Color.RED;
                            if (!label.equals("")) {
                                label = label + ", ";
                            }

                            label = label + "All Track Goto Node [id: " + element.getGotoId() + "]";
                        }

                        if (element.isCurrentGoto()) {
                            color = Color.RED;
                            if (!label.equals("")) {
                                label = label + ", ";
                            }

                            label = label + "Current Track Goto Node [id: " + element.getGotoId() + "]";
                        }

                        if (element.isGotoLabel()) {
                            color = Color.BLUE;
                            if (!label.equals("")) {
                                label = label + ", ";
                            }

                            label = label + "Goto label [id: " + element.getGotoId() + "]";
                        }

                        // A zero or negative frame length gets a 10-pixel width instead of 0 or
                        // less.
                        frameButton = this.createFrameButton(label, element.describe(), frameX, rowY, element.getFrameLen() <= 0 ? 10 : element.getFrameLen() * 5, 25, color, element);
                        // Zero-length buttons are never added to the panel on their own; they wait
                        // in the list to be merged into one pink button.
                        if (element.getFrameLen() == 0) {
                            zeroLengthButtons.add(frameButton);
                        }

                        if (zeroLengthButtons.size() > 0) {
                            // A run of zero-length elements is flushed at the next non-zero
                            // element, or at the row's last element. Example: lengths 4, 0, 6
                            // place a 20-pixel frame at x 0, hold the zero one, then at the 6 emit
                            // a pink button at x 20 before the 30-pixel frame at x 20.
                            if (element.getFrameLen() != 0 || !elementIterator.hasNext()) {
                                // A copy is stored because zeroLengthButtons is cleared and reused
                                // for the next run.
                                this.frameGroups[trackIndex].add(zeroLengthButtons.clone());
                                StringBuilder details;
                                (details = new StringBuilder()).append("These zero length elements were grouped into this elem.\nDetails:\n");
                                Iterator groupIterator = zeroLengthButtons.iterator();

                                while (groupIterator.hasNext()) {
                                    EventButton groupedButton = (EventButton) groupIterator.next();
                                    details.append(groupedButton.getLabel());
                                    details.append("---\n");
                                }

                                // A second copy becomes the pink button's data, separate from the
                                // one kept in frameGroups.
                                ArrayList groupedButtons = (ArrayList) zeroLengthButtons.clone();
                                zeroLengthButtons.clear();
                                // frameX has not advanced over the zero lengths, so the 30x15 pink
                                // button overlaps the top of the next element, or sits at the
                                // row's end.
                                EventButton groupButton = this.createFrameButton("", details.toString(), frameX, rowY, 30, 15, Color.PINK, groupedButtons);
                                this.trackPanel.add(groupButton);
                            }
                        }

                        if (element.getFrameLen() != 0) {
                            // This frame is added after the pink button, and Swing paints
                            // earlier-added children on top, so the pink button stays visible over
                            // it.
                            this.trackPanel.add(frameButton);
                            this.frameGroups[trackIndex].add(frameButton);
                        }

                        // The same 5-pixels-per-unit scale as the measurement pass, so zero-length
                        // elements do not move the cursor.
                        frameX += element.getFrameLen() * 5;
                    }
                }

                this.trackPanel.invalidate();
                frameX = 0;
            }

            // Each row is 25 pixels, matching the height of the sidebar and frame buttons.
            rowY += 25;
            ++trackIndex;
        }
    }
}
