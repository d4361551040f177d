/*
 * An empty final marker class with no fields, methods or behavior.
 */
package app.api.internal;

public final class ConstructorToken {
}
