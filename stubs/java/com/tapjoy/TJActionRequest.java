// Stand-in for the Tapjoy SDK's action request; not the vendor's code. The stand-in never makes one.
package com.tapjoy;

public interface TJActionRequest {
}
