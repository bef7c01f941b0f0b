// Stand-in for the remote-support integration library's ZRLogger. This program only declares
// a field of this type, so it has no members.
package com.calvodex.zrmeinteg.common;

public class ZRLogger {
}
