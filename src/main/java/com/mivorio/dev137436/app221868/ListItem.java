/*
 * An empty interface: implementing it adds a type but no methods.
 */
package com.mivorio.dev137436.app221868;

public interface ListItem {
}
