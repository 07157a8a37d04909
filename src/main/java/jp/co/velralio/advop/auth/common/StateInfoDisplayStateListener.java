/*
 * Adds nothing to CheetahAppDisplayStateListener; implementers take its methods unchanged.
 */
package jp.co.velralio.advop.auth.common;

public interface StateInfoDisplayStateListener extends CheetahAppDisplayStateListener{

}
