package dev.pritavan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Constants shared by the common code and every loader. */
public final class Constants {
    public static final String MOD_ID = "pritavan";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    private Constants() {}
}
