// Stand-in for a constraint solver's system of rows; VariableRow only passes it along.
package unnamed;

public class LinearSystem {
}
