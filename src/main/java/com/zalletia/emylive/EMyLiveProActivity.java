package com.zalletia.emylive;

/**
 * The camera screen MainActivity opens for pro and windows receivers; they take the same frames.
 */
public class EMyLiveProActivity extends EMyLiveActivity9 {
}
