/*
 * A TextItem subclass with no state or behavior of its own.
 */
package com.cyvetra.engine.widget;

public class EmptyWidget extends TextItem {
}
