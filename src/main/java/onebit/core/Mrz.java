package onebit.core;

import java.time.LocalDate;

/**
 * MRZ-style YYMMDD date handling. The two-digit year is resolved against {@code today}: years up
 * to ten past today's two-digit year map to 20YY, later ones to 19YY.
 */
public final class Mrz {
  private Mrz() {}

  /** Resolve a 6-digit YYMMDD to a concrete {@link LocalDate}, pivoting on {@code today}. */
  public static LocalDate resolve(String yymmdd, LocalDate today) {
    if (yymmdd == null || !yymmdd.matches("\\d{6}")) {
      throw new IllegalArgumentException("not YYMMDD: " + yymmdd);
    }
    int yy = Integer.parseInt(yymmdd.substring(0, 2));
    int mm = Integer.parseInt(yymmdd.substring(2, 4));
    int dd = Integer.parseInt(yymmdd.substring(4, 6));
    // When today is 2025, cutoff = 35, so "350101" → 2035 and "360101" → 1936.
    int cutoff = today.getYear() % 100 + 10; // up to 10y ahead stays in 20YY
    int century = yy > cutoff ? 1900 : 2000;
    // Throws DateTimeException on an impossible month or day, e.g. "991301".
    return LocalDate.of(century + yy, mm, dd);
  }

  /** dob + {@code years} ≤ today ⇒ age ≥ years, pivoting the YYMMDD dob. */
  public static boolean ageGte(String dobYymmdd, LocalDate today, int years) {
    return !birthDate(dobYymmdd, today).plusYears(years).isAfter(today);
  }

  /**
   * A YYMMDD birth date, as {@link #resolve}. A birth date cannot lie after today, so a 20YY year
   * past today is the 19YY one.
   */
  public static LocalDate birthDate(String yymmdd, LocalDate today) {
    LocalDate d = resolve(yymmdd, today);
    return d.isAfter(today) ? d.minusYears(100) : d;
  }

  /** expiry ≥ today ⇒ document still valid, pivoting the YYMMDD expiry. */
  public static boolean notExpired(String expiryYymmdd, LocalDate today) {
    return !resolve(expiryYymmdd, today).isBefore(today);
  }
}
