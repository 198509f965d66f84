// Stand-in for a constraint solver's variable, as VariableRow uses it: an id, its kind, the row that
// defines it, and the rows that use it.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class SolverVariable {
    public enum VariableType { UNRESTRICTED, CONSTANT, SLACK, ERROR, UNKNOWN }

    public int id = -1;
    /** Index of the row that defines this variable, or -1. */
    public int definitionIndex = -1;
    public int usageCount = 0;
    public VariableType type;
    /** The rows this variable stands in. */
    public final List<LinearRow> rows = new ArrayList<>();

    public void onAddedTo(LinearRow row) {
        if (!rows.contains(row)) rows.add(row);
    }

    public void onRemovedFrom(LinearRow row) {
        rows.remove(row);
    }
}
