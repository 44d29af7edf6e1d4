package com.galvavan.fabric;

import java.util.Locale;
import java.util.Objects;

/**
 * The automatic-backup interval, written {@code DD:HH:MM} (days, hours,
 * minutes): {@code 00:01:00} is one hour. Only <em>played</em> time counts
 * towards it.
 *
 * <p>Three fixed two-digit fields: {@code 01:30:00} is one day and thirty
 * hours would be rejected, {@code 00:01:30} is one hour and thirty minutes.</p>
 */
public final class AutoInterval {

  public static final String FORMAT_HINT =
          "Write it as DD:HH:MM (days, hours, minutes), for example 00:01:00 for one hour.";

  /** two-digit days are the widest the slot allows */
  public static final int MAX_MINUTES = 99 * 24 * 60 + 23 * 60 + 59;

  public static final class Parsed {
    private final int minutes;
    private final String error;

    public Parsed(int minutes, String error) {
      this.minutes = minutes;
      this.error = error;
    }

    public int minutes() {
      return minutes;
    }

    /** {@code null} when parsing succeeded. */
    public String error() {
      return error;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof Parsed))
        return false;
      Parsed other = (Parsed) o;
      return minutes == other.minutes && Objects.equals(error, other.error);
    }

    @Override
    public int hashCode() {
      return Objects.hash(minutes, error);
    }

    @Override
    public String toString() {
      return "Parsed[minutes=" + minutes + ", error=" + error + "]";
    }

    static Parsed ok(int minutes) {
      return new Parsed(minutes, null);
    }

    static Parsed failed(String error) {
      return new Parsed(0, error);
    }
  }

  private AutoInterval() {
  }

  /** Accepts {@code ':'} and {@code '/'} as separators. */
  public static Parsed parse(String raw) {
    String text = raw == null ? "" : raw.trim();
    if (text.isEmpty()) {
      return Parsed.failed("No interval given. " + FORMAT_HINT);
    }
    // The -1 limit keeps trailing empty fields. Without it, "00:01:00::" would shrink to three
    // parts and be accepted.
    String[] parts = text.split("[:/]", -1);
    if (parts.length != 3) {
      return Parsed.failed("'" + text + "' is not an interval. " + FORMAT_HINT);
    }
    int[] values = new int[3];
    for (int i = 0; i < 3; i++) {
      String part = parts[i].trim();
      // The explicit ASCII digit check rejects signs and other digit characters that
      // Integer.parseInt would accept.
      if (part.isEmpty() || part.length() > 2 || !part.chars().allMatch(c -> c >= '0' && c <= '9')) {
        return Parsed.failed("'" + text + "' is not an interval. " + FORMAT_HINT);
      }
      values[i] = Integer.parseInt(part);
    }
    if (values[1] > 23) {
      return Parsed.failed("Hours must be 0 to 23 (use the days part for more). " + FORMAT_HINT);
    }
    if (values[2] > 59) {
      return Parsed.failed("Minutes must be 0 to 59 (use the hours part for more). " + FORMAT_HINT);
    }
    // Two-digit fields cap this at MAX_MINUTES, so parse needs no upper check. For example,
    // 00:01:30 gives 90.
    int minutes = (values[0] * 24 + values[1]) * 60 + values[2];
    // The lower bound of 5 matches isValid.
    if (minutes < BackupLimits.MIN_AUTO_MINUTES) {
      return Parsed.failed("The shortest interval is "
              + format(BackupLimits.MIN_AUTO_MINUTES) + " ("
              + BackupLimits.MIN_AUTO_MINUTES + " minutes): a backup pauses the game "
              + "while the world is copied.");
    }
    return Parsed.ok(minutes);
  }

  public static boolean isValid(int minutes) {
    return minutes >= BackupLimits.MIN_AUTO_MINUTES && minutes <= MAX_MINUTES;
  }

  /** {@code DD:HH:MM} - the inverse of {@link #parse}, also used for display. */
  public static String format(int minutes) {
    int m = Math.max(0, minutes);
    // For example, 1500 minutes formats as 01:01:00.
    return String.format(Locale.ROOT, "%02d:%02d:%02d", m / 1440, (m / 60) % 24, m % 60);
  }

  /**
   * The time left as a countdown with seconds, shaped {@code (d:)(h:)m:ss}:
   * days and hours only appear when they are not zero, so 45 seconds read
   * {@code 0:45}.
   */
  public static String countdown(long ticksLeft) {
    // For example, 21 ticks round up to 2 seconds, and 0 or negative ticks show 0:00.
    long total = Math.max(0L, (ticksLeft + 19L) / 20L); // a tick left is still a second left
    long d = total / 86400L, h = (total / 3600L) % 24, m = (total / 60L) % 60, s = total % 60L;
    if (d > 0) {
      return String.format(Locale.ROOT, "%d:%02d:%02d:%02d", d, h, m, s);
    }
    if (h > 0) {
      return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
    }
    return String.format(Locale.ROOT, "%d:%02d", m, s);
  }

  /**
   * The played-time ticks left, for display in days, hours and minutes,
   * rounded up to whole minutes.
   */
  public static String remaining(long ticksLeft) {
    // For example, 1201 ticks give 2 minutes. Only a value of 0 or less reads "less than a
    // minute".
    long minutes = Math.max(0L, (ticksLeft + 1199L) / 1200L);
    if (minutes <= 0) {
      return "less than a minute";
    }
    long d = minutes / (24 * 60), h = (minutes / 60) % 24, m = minutes % 60;
    StringBuilder out = new StringBuilder();
    if (d > 0) {
      out.append(d).append("d ");
    }
    if (d > 0 || h > 0) {
      out.append(h).append("h ");
    }
    out.append(m).append("m");
    return out.toString();
  }
}
