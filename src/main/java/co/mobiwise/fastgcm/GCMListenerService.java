package co.mobiwise.fastgcm;

/**
 * Declares no members, so instances carry no state or behaviour of their own.
 */
public class GCMListenerService {
}
