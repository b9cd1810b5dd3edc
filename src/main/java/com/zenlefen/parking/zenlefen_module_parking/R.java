package com.zenlefen.parking.zenlefen_module_parking;

public final class R {
    private R(){}
}
