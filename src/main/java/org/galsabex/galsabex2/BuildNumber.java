/*
 * Supplies a fixed build label string, which changes only by editing this method.
 */
package org.galsabex.galsabex2;

class BuildNumber {
    String getBuildNumber() {
        return "2022-08.7";
    }
}
