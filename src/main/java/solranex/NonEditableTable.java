/*
 * A JTable whose cells all refuse editing, because isCellEditable returns false for every row and
 * column.
 */
package solranex;

import javax.swing.JTable;

final class NonEditableTable extends JTable {
    private SolraNex owner;

    NonEditableTable(SolraNex owner) {
        this.owner = owner;
    }

    @Override
    public final boolean isCellEditable(int row, int column) {
        return false;
    }
}
