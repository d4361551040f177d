/*
 * Declares an empty abstract base class with no fields, methods or behavior.
 */
package core;

public abstract class AbstractTask {
}
