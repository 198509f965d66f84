/*
 * A LinearRow that, after the base removal of a variable, lowers that variable's usageCount by
 * one.
 */
package unnamed;

public class ScoreDecrementAction extends LinearRow {
    public ScoreDecrementAction(VariableCache cache) {
        super(cache);
    }

    @Override
    public void removeVariable(SolverVariable solverVariable) {
        super.removeVariable(solverVariable);
        solverVariable.usageCount--;
    }
}
