/*
 * Closes the group browser by disposing it when its Close button fires.
 */
package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GroupBrowserCloseListener implements ActionListener {
    private GroupBrowserDialog browser;

    GroupBrowserCloseListener(GroupBrowserDialog browser) {
        this.browser = browser;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        this.browser.dispose();
    }
}
