package solranex.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import app.bitstream.SceneObject;

/**
 * Draws a GAO node in the colour mapped to the first of its flag bits (flags2) that has a
 * mapping, in the order the mappings were added. Nodes without a mapped bit keep the default
 * colour.
 */
public final class GaoTreeRenderer extends DefaultTreeCellRenderer {
    /**
     * The LinkedHashMap's insertion order decides the winner when a node has several mapped bits.
     * Re-adding a key keeps its first place.
     */
    private Map colorMappings = new LinkedHashMap();

    public final void addColorMapping(int flagBits, Color color) {
        this.colorMappings.put(flagBits, color);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Called first so the default colour is reset; a node that maps to nothing does not keep
        // the colour of the last node drawn.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (!(value instanceof DefaultMutableTreeNode)
                || !(((DefaultMutableTreeNode) value).getUserObject() instanceof SceneObject)) {
            return this;
        }
        Integer flags = ((SceneObject) ((DefaultMutableTreeNode) value).getUserObject()).getFlags2();
        if (flags == null) {
            return this;
        }
        Iterator iterator = this.colorMappings.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry mapping = (Map.Entry) iterator.next();
            // Any overlap counts: a mapping of several bits matches when one of them is set.
            if (0 != (flags & (Integer) mapping.getKey())) {
                this.setForeground((Color) mapping.getValue());
                break;
            }
        }
        return this;
    }
}
