// Stand-in for a constraint solver's cache: the variables by id.
package unnamed;

public class VariableCache {
    public SolverVariable[] variables = new SolverVariable[32];
}
