package app.ui.base;

import a.b.v.c.k;

/**
 * Adds no behavior to its superclass.
 */
public class BaseDialog extends k {

}
