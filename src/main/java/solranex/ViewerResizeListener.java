/*
 * Keeps the event viewer's three scroll panes sized to its null-layout content panel, whenever
 * that panel is resized.
 */
package solranex;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ViewerResizeListener extends ComponentAdapter {
    private EventViewerDialog dialog;

    ViewerResizeListener(EventViewerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void componentResized(ComponentEvent event) {
        // Skipping zero sizes avoids negative heights, since 0 minus 30 would give -30 before the
        // panel is laid out.
        if (this.dialog.contentPanel.getWidth() > 0 && this.dialog.contentPanel.getHeight() > 0) {
            this.dialog.headerScroll.setSize(this.dialog.contentPanel.getWidth(), 30);
            this.dialog.sidebarScroll.setSize(100, this.dialog.contentPanel.getHeight() - 30);
            // Example: an 800x570 panel gives an 800x30 header, a 100x540 sidebar and a 700x540
            // track view.
            this.dialog.trackScroll.setSize(this.dialog.contentPanel.getWidth() - 100, this.dialog.contentPanel.getHeight() - 30);
            this.dialog.headerScroll.validate();
            this.dialog.sidebarScroll.validate();
            this.dialog.trackScroll.validate();
            this.dialog.contentPanel.validate();
        }

    }
}
