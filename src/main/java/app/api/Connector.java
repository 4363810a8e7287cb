/*
 * Joins the Named and Tagged contracts into one type, adding no members.
 */
package app.api;

import tag.Tagged;

public interface Connector extends Named, Tagged {
}
