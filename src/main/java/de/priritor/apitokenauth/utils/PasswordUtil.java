/*
 * Generates random token strings and hashes and checks them with BCrypt. Characters are drawn as
 * ASCII code ranges from one shared SecureRandom, collected into a list, shuffled with the same
 * generator and joined. verifyToken applies an optional expiry before the BCrypt comparison.
 */
package de.priritor.apitokenauth.utils;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.mindrot.jbcrypt.BCrypt;
import org.springframework.stereotype.Component;

@Component
public class PasswordUtil {

   private Random random = new SecureRandom();

   /**
    * Uses BCrypt hashing. In particular, jbcrypt is used.
    *
    * @param plainTextToken The token in plain text that should be secured
    * @return hashed token
    */
   public String hashPlainTextToken(String plainTextToken) {

      // Each call makes a fresh salt at jbcrypt's default cost, so the same token hashes
      // differently every time; checkpw reads the salt back out of the stored hash.
      String salt = BCrypt.gensalt();
      return BCrypt.hashpw(plainTextToken, salt);
   }

   public boolean verifyToken(long validUntilMillis, String plainTextToken, String hashedPlainTextToken) {
      // A validUntilMillis of zero or less means no expiry; otherwise a check made after that
      // epoch millisecond fails without any hashing.
      if (validUntilMillis > 0L && System.currentTimeMillis() > validUntilMillis) {
         return false;
      }

      return BCrypt.checkpw(plainTextToken, hashedPlainTextToken);
   }

   private Stream<Character> getRandomAlphabets(int count, boolean upperCase) {
      IntStream characters;
      if (upperCase) {
         // Bounds are lower-inclusive, upper-exclusive ASCII codes: 65 to 90 covers A to Z, and 97
         // to 122 covers a to z.
         characters = random.ints(count, 65, 91);
      } else {
         characters = random.ints(count, 97, 123);
      }
      return characters.mapToObj(data -> (char) data);
   }

   private Stream<Character> getRandomNumbers(int count) {
      // Codes 48 to 57 cover the digits 0 to 9.
      return random.ints(count, 48, 58).mapToObj(data -> (char) data);
   }

   public String generateRandomTokenKey() {
      // Eight letters, four lower and four upper case, shuffled so the case groups do not stay in
      // order; no digits.
      Stream<Character> tokenKeyStream = Stream.concat(getRandomAlphabets(2, false), Stream.concat(getRandomAlphabets(2, true),
         Stream.concat(getRandomAlphabets(2, false), getRandomAlphabets(2, true))));
      List<Character> charList = tokenKeyStream.collect(Collectors.toList());
      Collections.shuffle(charList, random);
      return charList.stream().collect(StringBuilder::new, StringBuilder::append, StringBuilder::append).toString();
   }

   public String generateSecureRandomToken() {
      // Thirty characters, 6 digits plus 12 upper and 12 lower case letters, shuffled afterwards
      // so the groups are mixed.
      Stream<Character> pwdStream = Stream.concat(getRandomNumbers(6), Stream.concat(getRandomAlphabets(12, true),
         getRandomAlphabets(12, false)));
      List<Character> charList = pwdStream.collect(Collectors.toList());
      Collections.shuffle(charList, random);
      return charList.stream().collect(StringBuilder::new, StringBuilder::append, StringBuilder::append).toString();
   }

}
