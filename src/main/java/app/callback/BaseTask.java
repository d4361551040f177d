/*
 * Abstract subclass of AbstractTask that adds no members of its own.
 */
package app.callback;

import core.AbstractTask;

public abstract class BaseTask extends AbstractTask {
}
