/*
 * Stand-in for the collector framework's CollectorClassLoader, which is not available here: the
 * framework loads each collector through such a loader, which knows the collector's class name. The
 * launcher in stubs/ loads the collector from the class path instead, so no instance exists here and
 * RuntimeHelper falls back to the collector's own class name.
 */
package com.ibm.jac.client;

public abstract class CollectorClassLoader extends ClassLoader
{
    public abstract String getCollectorClassName();
}
