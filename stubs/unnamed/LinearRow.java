// Stand-in for a constraint solver's row: variable = constant + the sum of its variables' terms.
package unnamed;

public class LinearRow {
    public SolverVariable variable;
    public float constant;
    public boolean isSimpleDefinition;
    public final VariableRow variables;

    public LinearRow(VariableCache cache) {
        variables = new VariableRow(this, cache);
    }

    /** Takes the variable out of this row. */
    public void removeVariable(SolverVariable variable) {
        variables.removeVariable(variable, true);
    }
}
