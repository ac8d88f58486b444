package com.zendano.advertising;

public final class R {
  private R() {}
}
