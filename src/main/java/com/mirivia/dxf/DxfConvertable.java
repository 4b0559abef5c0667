/*
 * An empty interface that declares no methods.
 */
package com.mirivia.dxf;

public interface DxfConvertable {
}
