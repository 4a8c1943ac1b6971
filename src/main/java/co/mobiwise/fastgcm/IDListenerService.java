package co.mobiwise.fastgcm;

/**
 * Declares no members, so it adds nothing beyond what Object provides.
 */
public class IDListenerService {
}
