/*
 * Empty marker interface with no methods; ItemList is one implementer.
 */
package com.mivorio.dev137436.app221868;

public interface ListMarker {

}
