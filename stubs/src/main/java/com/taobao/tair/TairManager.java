/*
 * Stand-in for the Tair client: this project's replacement, not Tair's own client. See README.md.
 */
package com.taobao.tair;

/**
 * The type under which a client hands out its DefaultTairManager. The project calls its members
 * on DefaultTairManager itself, so none are declared here.
 */
public interface TairManager {
}
