package net.quasanor.prometheus.detex;

/**
 * Variable ids of the layouts' bindings, as the Impl classes' setVariable compares them. 0 stands for
 * every property.
 */
public class BR {
  public static final int _all = 0;

  public static final int listener = 1;

  public static final int viewModel = 2;
}
