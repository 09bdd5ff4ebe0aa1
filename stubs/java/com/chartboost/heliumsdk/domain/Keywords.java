// Stand-in for Chartboost Mediation's targeting keywords (Helium SDK); not the vendor's code.
package com.chartboost.heliumsdk.domain;

public class Keywords {
}
