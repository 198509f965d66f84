/*
 * Stores one row's sparse coefficients as a singly linked list laid out in three parallel arrays,
 * with links running in ascending variable id. An insert goes after the last smaller id. It reuses
 * a slot that removeVariable marked -1 when one is free, and doubles the arrays when none is. Adds
 * and removes adjust SolverVariable.usageCount and call onAddedTo or, where asked, onRemovedFrom.
 * The pivot-selection and substitution methods read and rewrite coefficients through the same
 * walk, which stops at a -1 link or after count steps.
 */
package unnamed;

import java.util.Arrays;

/**
 * Holds the variables of a row and their values.
 * <p>
 * The variables are linked to each other in a chained list kept in arrays,
 * ordered by variable id.
 */
public class VariableRow {

  /**
   * Current number of used variables in the row
   */
  public int count = 0;
  /**
   * Max capacity of the linked list
   * will be expanded if needed.
   */
  public int capacity = 8;
  /**
   * Last accessed variable
   */
  public SolverVariable lastVariable = null;
  /**
   * Array containing the ids of the variables
   * stored in the matrix, to match with cache variables.
   */
  public int[] variableIds = new int[capacity];
  /**
   * Next variables index
   */
  public int[] nextIndices = new int[capacity];
  /**
   * Array containing the values of the variables
   * stored in the matrix
   */
  public float[] values = new float[capacity];

  /**
   * Table list head
   */
  public int head = -1;
  /**
   * Marker used to find the next empty slot
   */
  public int tail = -1;

  /**
   * Set once tail reaches the last slot. While it is set, tail names a freed slot to reuse instead
   * of advancing.
   */
  public boolean isFull = false;

  /**
   * The row passed to each variable's onAddedTo and onRemovedFrom; cache maps stored ids back to
   * SolverVariable objects.
   */
  public final LinearRow row;
  public final VariableCache cache;

  public VariableRow(LinearRow row, VariableCache cache) {
    this.row = row;
    this.cache = cache;
  }

  /**
   * Adds value to the variable's coefficient, inserting the variable if absent; a zero value does
   * nothing. When the sum comes to exactly 0, the node is unlinked and usageCount drops, but
   * onRemovedFrom is called only if optimized is true. For ids 2 -> 5 -> 9, adding id 7 links it
   * between 5 and 9.
   */
  public final void addVariable(SolverVariable variable, float value, boolean optimized) {
    if (value == 0) {
      return;
    }
    int current = head;
    if (current == -1) {
      // quick insert.
      head = 0;
      values[head] = value;
      variableIds[head] = variable.id;
      nextIndices[head] = -1;
      variable.usageCount++;
      variable.onAddedTo(row);
      count++;
      if (!isFull) {
        tail++;
        if (tail >= variableIds.length) {
          isFull = true;
          tail = variableIds.length - 1;
        }
      }
    } else {
      // otherwise find the closest existing one
      int prev = -1;
      for (int i = 0; current != -1 && i < count; i++) {
        if (variableIds[current] == variable.id) {
          values[current] += value;
          if (values[current] == 0) {
            if (current == head) {
              head = nextIndices[current];
            } else {
              nextIndices[prev] = nextIndices[current];
            }
            if (optimized) {
              variable.onRemovedFrom(row);
            }
            // In full mode the freed slot becomes tail, so the next insert lands there.
            if (isFull) {
              tail = current;
            }
            variable.usageCount--;
            count--;
          }
          return;
        }
        // prev ends as the last node with a smaller id, which is where the new node must go to
        // keep ids ascending.
        if (variableIds[current] < variable.id) {
          prev = current;
        }
        current = nextIndices[current];
      }
      // Chooses the slot. While the row is not full, this is the next unused slot. When it is
      // full, this is tail if tail is marked free, and otherwise the position past the end.
      int insertIndex = isFull ? (variableIds[tail] == -1 ? tail : variableIds.length) : tail + 1;
      // Past the end but with spare room, the first slot whose id is -1 is taken instead.
      if (insertIndex >= variableIds.length && count < variableIds.length) {
        for (int i = 0; i < variableIds.length; i++) {
          if (variableIds[i] == -1) {
            insertIndex = i;
            break;
          }
        }
      }
      // When no slot is free, capacity doubles and the entry takes the first new slot. With 8
      // slots all used, insertIndex becomes 8, capacity 16 and tail 7, which the increment below
      // moves to 8.
      if (insertIndex >= variableIds.length) {
        insertIndex = variableIds.length;
        capacity *= 2;
        isFull = false;
        tail = insertIndex - 1;
        values = Arrays.copyOf(values, capacity);
        variableIds = Arrays.copyOf(variableIds, capacity);
        nextIndices = Arrays.copyOf(nextIndices, capacity);
      }
      variableIds[insertIndex] = variable.id;
      values[insertIndex] = value;
      if (prev != -1) {
        nextIndices[insertIndex] = nextIndices[prev];
        nextIndices[prev] = insertIndex;
      } else {
        nextIndices[insertIndex] = head;
        head = insertIndex;
      }
      variable.usageCount++;
      variable.onAddedTo(row);
      count++;
      if (!isFull) {
        tail++;
      }

      // Once tail runs off the end, the row switches to full mode and tail is clamped to the last
      // slot.
      if (tail >= variableIds.length) {
        isFull = true;
        tail = variableIds.length - 1;
      }
    }
  }

  /**
   * Coefficients within 0.001 of zero are set to 0 and reported through onRemovedFrom, but stay
   * linked. UNRESTRICTED variables beat all others, taking the smallest coefficient. Other types
   * are tracked only while no UNRESTRICTED one has been seen, and only for negative coefficients,
   * taking the most negative. In both groups, a variable without a smaller coefficient still
   * replaces the pick when the pick is not single-usage and it is. Entries -2 (slack) and 3
   * (unrestricted) return the unrestricted one.
   */
  public SolverVariable getPivotCandidate(LinearSystem system) {
    int current = head;
    SolverVariable pivotCandidate = null;
    float pivotDefinitionSize = 0;
    SolverVariable restrictedCandidate = null;
    float restrictedDefinitionSize = 0;
    boolean validityFound = false;
    boolean restrictedValidity = false;

    for (int i = 0; current != -1 && i < count; i++) {
      float value = values[current];
      SolverVariable variable = cache.variables[variableIds[current]];
      if (value < 0) {
        if (value > -0.001f) {
          values[current] = 0;
          value = 0;
          variable.onRemovedFrom(row);
        }
      } else {
        if (value < +0.001f) {
          values[current] = 0;
          value = 0;
          variable.onRemovedFrom(row);
        }
      }
      if (value != 0) {
        if (variable.type == SolverVariable.VariableType.UNRESTRICTED) {
          if (restrictedCandidate == null) {
            restrictedDefinitionSize = value;
            restrictedValidity = isSingleUsage(variable, system);
            restrictedCandidate = variable;
          } else if (restrictedDefinitionSize > value) {
            restrictedDefinitionSize = value;
            restrictedValidity = isSingleUsage(variable, system);
            restrictedCandidate = variable;
          } else if (!restrictedValidity) {
            if (isSingleUsage(variable, system)) {
              restrictedDefinitionSize = value;
              restrictedValidity = true;
              restrictedCandidate = variable;
            }
          }
        } else if (restrictedCandidate == null && value < 0) {
          if (pivotCandidate == null) {
            pivotDefinitionSize = value;
            validityFound = isSingleUsage(variable, system);
            pivotCandidate = variable;
          } else if (pivotDefinitionSize > value) {
            pivotDefinitionSize = value;
            validityFound = isSingleUsage(variable, system);
            pivotCandidate = variable;
          } else if (!validityFound) {
            if (isSingleUsage(variable, system)) {
              pivotDefinitionSize = value;
              validityFound = true;
              pivotCandidate = variable;
            }
          }
        }
      }
      current = nextIndices[current];
    }
    return restrictedCandidate != null ? restrictedCandidate : pivotCandidate;
  }

  /**
   * Notifies each listed variable, skipping null cache entries, then empties the list by resetting
   * head, tail, isFull and count. The arrays keep their old contents, and the next insert takes
   * slot 0.
   */
  public final void clearRow() {
    int current = head;
    for (int i = 0; current != -1 && i < count; i++) {
      SolverVariable variable = cache.variables[variableIds[current]];
      if (variable != null) {
        variable.onRemovedFrom(row);
      }
      current = nextIndices[current];
    }
    head = -1;
    tail = -1;
    isFull = false;
    count = 0;
  }

  public final boolean containsVariable(SolverVariable variable) {
    if (head != -1) {
      int current = head;
      for (int i = 0; current != -1 && i < count; i++) {
        if (variableIds[current] == variable.id) {
          return true;
        }
        current = nextIndices[current];
      }
    }
    return false;
  }

  /**
   * Scales each coefficient in place; a zero divisor yields infinities or NaN under float rules.
   */
  public void divideAll(float divisor) {
    int current = head;
    for (int i = 0; current != -1 && i < count; i++) {
      values[current] /= divisor;
      current = nextIndices[current];
    }
  }

  /**
   * An absent variable and a stored coefficient of 0 both return 0.
   */
  public final float getVariableValue(SolverVariable variable) {
    int current = head;
    for (int i = 0; current != -1 && i < count; i++) {
      if (variableIds[current] == variable.id) {
        return values[current];
      }
      current = nextIndices[current];
    }
    return 0;
  }

  /**
   * Returns the SLACK or ERROR variable with the most negative coefficient, skipping
   * excludedVariable and any variable whose id is flagged in arrayBooleans (null flags none). It
   * returns null if no negative entry qualifies. For -1 slack, -3 error and -5 unrestricted, it
   * returns the error variable.
   */
  public SolverVariable getLeavingCandidate(boolean[] arrayBooleans, SolverVariable excludedVariable) {
    int current = head;
    SolverVariable candidate = null;
    float candidateDefinitionSize = 0;
    for (int i = 0; current != -1 && i < count; i++) {
      float value = values[current];
      if (value < 0) {
        SolverVariable variable = cache.variables[variableIds[current]];
        if ((arrayBooleans == null || !arrayBooleans[variable.id]) && variable != excludedVariable) {
          SolverVariable.VariableType type = variable.type;
          if (type == SolverVariable.VariableType.SLACK || type == SolverVariable.VariableType.ERROR) {
            if (value < candidateDefinitionSize) {
              candidateDefinitionSize = value;
              candidate = variable;
            }
          }
        }
      }
      current = nextIndices[current];
    }
    return candidate;
  }

  /**
   * index counts positions along the id-ordered list, not array slots; an index at or past count
   * gives null.
   */
  public final SolverVariable getVariableAt(int index) {
    int current = head;
    for (int i = 0; current != -1 && i < count; i++) {
      if (i == index) {
        return cache.variables[variableIds[current]];
      }
      current = nextIndices[current];
    }
    return null;
  }

  /**
   * Uses the same position rule as getVariableAt; an out-of-range index gives 0.
   */
  public final float getValueAt(int index) {
    int current = head;
    for (int i = 0; current != -1 && i < count; i++) {
      if (i == index) {
        return values[current];
      }
      current = nextIndices[current];
    }
    return 0;
  }

  public void negate() {
    int current = head;
    for (int i = 0; current != -1 && i < count; i++) {
      values[current] *= -1;
      current = nextIndices[current];
    }
  }

  public final boolean isSingleUsage(SolverVariable variable, LinearSystem system) {
    // Single usage means that the variable is used in at most one row.
    return variable.usageCount <= 1;
  }

  /**
   * Overwrites a coefficient instead of adding to it. A zero value removes the variable through
   * removeVariable, with onRemovedFrom called. An insert follows the same slot and order rules as
   * addVariable.
   */
  public final void setVariable(SolverVariable variable, float value) {
    if (value == 0) {
      removeVariable(variable, true);
      return;
    }
    int current = head;
    if (current == -1) {
      // quick insert.
      head = 0;
      values[head] = value;
      variableIds[head] = variable.id;
      nextIndices[head] = -1;
      variable.usageCount++;
      variable.onAddedTo(row);
      count++;
      if (!isFull) {
        tail++;
        if (tail >= variableIds.length) {
          isFull = true;
          tail = variableIds.length - 1;
        }
      }
    } else {
      // otherwise find the closest existing one
      int prev = -1;
      for (int i = 0; current != -1 && i < count; i++) {
        if (variableIds[current] == variable.id) {
          values[current] = value;
          return;
        }
        if (variableIds[current] < variable.id) {
          prev = current;
        }
        current = nextIndices[current];
      }
      int insertIndex = isFull ? (variableIds[tail] == -1 ? tail : variableIds.length) : tail + 1;
      if (insertIndex >= variableIds.length && count < variableIds.length) {
        for (int i = 0; i < variableIds.length; i++) {
          if (variableIds[i] == -1) {
            insertIndex = i;
            break;
          }
        }
      }
      if (insertIndex >= variableIds.length) {
        insertIndex = variableIds.length;
        capacity *= 2;
        isFull = false;
        tail = insertIndex - 1;
        values = Arrays.copyOf(values, capacity);
        variableIds = Arrays.copyOf(variableIds, capacity);
        nextIndices = Arrays.copyOf(nextIndices, capacity);
      }
      variableIds[insertIndex] = variable.id;
      values[insertIndex] = value;
      if (prev != -1) {
        nextIndices[insertIndex] = nextIndices[prev];
        nextIndices[prev] = insertIndex;
      } else {
        nextIndices[insertIndex] = head;
        head = insertIndex;
      }
      variable.usageCount++;
      variable.onAddedTo(row);
      count++;
      if (!isFull) {
        tail++;
      }

      // count reaching the array length also marks the row full, even when tail has not reached
      // the end.
      if (count >= variableIds.length) {
        isFull = true;
      }

      if (tail >= variableIds.length) {
        isFull = true;
        tail = variableIds.length - 1;
      }
    }
  }

  /**
   * Unlinks the variable, marks its slot -1 so later inserts can reuse it, and returns the
   * coefficient it had, or 0 if absent. lastVariable is cleared first, so it no longer refers to
   * this variable.
   */
  public final float removeVariable(SolverVariable variable, boolean removeFromDefinition) {
    if (lastVariable == variable) {
      lastVariable = null;
    }
    int current = head;
    if (current == -1) {
      return 0;
    }
    int prev = -1;
    for (int i = 0; current != -1 && i < count; i++) {
      if (variableIds[current] == variable.id) {
        if (current == head) {
          head = nextIndices[current];
        } else {
          nextIndices[prev] = nextIndices[current];
        }
        if (removeFromDefinition) {
          variable.onRemovedFrom(row);
        }
        variable.usageCount--;
        count--;
        variableIds[current] = -1;
        // In full mode the freed slot becomes tail, the first place the next insert checks.
        if (isFull) {
          tail = current;
        }
        return values[current];
      }
      prev = current;
      current = nextIndices[current];
    }
    return 0;
  }

  // Replaces the variable of linearRow by that row's variables and constant, scaled by its value here.
  public final void substituteVariable(LinearRow poll, LinearRow linearRow, boolean removeFromDefinition) {
    // Each substitution changes links, so the walk restarts from head, and the loop ends only
    // after a full pass finds no occurrence. If this row holds 2 for x and linearRow defines x by
    // {y: 3} with constant 1, x is removed, 6 is added to y and poll.constant grows by 2.
    int current = head;
    boolean done = false;
    while (!done) {
      done = true;
      for (int i = 0; current != -1 && i < count; i++) {
        if (variableIds[current] == linearRow.variable.id) {
          float value = values[current];
          removeVariable(linearRow.variable, removeFromDefinition);
          VariableRow row = linearRow.variables;
          int pointer = row.head;
          for (int j = 0; pointer != -1 && j < row.count; j++) {
            SolverVariable nextVariable = cache.variables[row.variableIds[pointer]];
            float nextValue = row.values[pointer];
            addVariable(nextVariable, nextValue * value, removeFromDefinition);
            pointer = row.nextIndices[pointer];
          }
          poll.constant += linearRow.constant * value;
          if (removeFromDefinition) {
            linearRow.variable.onRemovedFrom(poll);
          }
          current = head;
          done = false;
          break;
        }
        current = nextIndices[current];
      }
    }
  }

  /**
   * Replaces each variable that has a definitionIndex with rows[definitionIndex] scaled by its
   * coefficient, and adds that row's constant times the coefficient to tableRow.constant. A row
   * marked isSimpleDefinition contributes only its constant. The walk rescans from head after each
   * replacement until a full pass finds no defined variable.
   */
  public void substituteWithRows(LinearRow tableRow, LinearRow[] rows) {
    int current = head;
    boolean done = false;
    while (!done) {
      done = true;
      for (int i = 0; current != -1 && i < count; i++) {
        SolverVariable variable = cache.variables[variableIds[current]];
        if (variable.definitionIndex != -1) {
          float value = values[current];
          removeVariable(variable, true);

          LinearRow newRow = rows[variable.definitionIndex];
          if (!newRow.isSimpleDefinition) {
            VariableRow row = newRow.variables;
            int pointer = row.head;
            for (int j = 0; pointer != -1 && j < row.count; j++) {
              SolverVariable nextVariable = cache.variables[row.variableIds[pointer]];
              float nextValue = row.values[pointer];
              addVariable(nextVariable, nextValue * value, true);
              pointer = row.nextIndices[pointer];
            }
          }
          tableRow.constant += newRow.constant * value;
          newRow.variable.onRemovedFrom(tableRow);
          current = head;
          done = false;
          break;
        }
        current = nextIndices[current];
      }
    }
  }

  /**
   * Lists the entries in id order, each written as an arrow, then the value, a colon and the
   * variable.
   */
  @Override
  public String toString() {
    String s = "";
    int current = head;
    for (int i = 0; current != -1 && i < count; i++) {
      s += " -> ";
      s += values[current] + " : ";
      s += cache.variables[variableIds[current]];
      current = nextIndices[current];
    }
    return s;
  }
}
