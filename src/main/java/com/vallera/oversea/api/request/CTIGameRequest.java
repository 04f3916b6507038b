package com.vallera.oversea.api.request;

/** A game's request to the pay SDK. */
public class CTIGameRequest {
}
