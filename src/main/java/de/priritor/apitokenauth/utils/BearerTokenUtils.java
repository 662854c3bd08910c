/*
 * Parses a header-style value made of a scheme, one space, then a token that starts with "cai:".
 * Both public methods first take the text after the single space.
 * shouldTriggerAccessTokenValidation only checks that this text begins with the prefix, while
 * extractAccessToken splits it again at the prefix and returns what follows. A failed split gives
 * false or an empty Optional, never an exception.
 */
package de.priritor.apitokenauth.utils;

import de.priritor.commons.util.StringUtil;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BearerTokenUtils {

  private BearerTokenUtils() {}

  private static final Logger logger = LoggerFactory.getLogger(BearerTokenUtils.class);
  public static final String PREFIX = "cai:";

  public static boolean shouldTriggerAccessTokenValidation(@Nonnull final String accessToken) {
    final Optional<String> tokenOptional = extractTokenWithPrefix(accessToken);
    return tokenOptional.map(s -> s.startsWith(PREFIX)).orElse(false);
  }

  @Nonnull
  public static Optional<String> extractAccessToken(
      @Nonnull final String bearerWithAccessTokenAndPrefix) {

    Optional<String> res = extractTokenWithPrefix(bearerWithAccessTokenAndPrefix);
    if (res.isPresent()) {
      // Splitting "cai:abc" at the prefix yields ["", "abc"], so the second piece is the bare
      // token; a token holding the prefix twice yields three pieces and is rejected.
      return splitInTwoAndReturnSecond(res.get(), PREFIX);
    }
    return Optional.empty();
  }

  @Nonnull
  private static Optional<String> extractTokenWithPrefix(
      @Nonnull final String bearerStringAndAccessToken) {
    return splitInTwoAndReturnSecond(bearerStringAndAccessToken, " ");
  }

  private static Optional<String> splitInTwoAndReturnSecond(
      @Nonnull final String toBeSplit, @Nonnull final String regex) {
    // The separator is used as a regex, and neither " " nor "cai:" contains special characters;
    // split drops trailing empty strings, so "Bearer " yields just ["Bearer"].
    String[] split = toBeSplit.split(regex);

    // Exactly two pieces are required: "Bearer cai:abc" passes, while "Bearer a b" (three pieces)
    // and a value with no separator (one piece) both fail.
    if (split.length != 2) {
      if (logger.isDebugEnabled()) {

        logger.debug(
            "Could not split token string by '{}', but found {}", regex, Arrays.toString(split));
      }
      return Optional.empty();
    }

    String toBeReturned = split[1];

    if (StringUtil.isNullOrEmpty(toBeReturned)) {
      logger.debug("Return value is null or empty");
      return Optional.empty();
    }

    return Optional.of(toBeReturned);
  }
}
