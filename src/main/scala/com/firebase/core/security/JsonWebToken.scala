/*
 * Parses a three-segment JWT into header and payload maps, then validates it by its 'alg' header.
 * HS256 namespace tokens are checked by an HMAC over the raw "header.payload" text against each
 * project secret. RS256 namespace and appcheck tokens are checked by an RSA SHA-256 signature
 * against the supplied public keys. Each validation is a chain of Result steps in a
 * for-comprehension, so the first failing check short-circuits with its own InvalidToken or
 * ExpiredToken. Success yields a LegacyToken or OpenIdToken carrying an expiration policy and
 * authData rebuilt in the legacy shape, or an AppcheckToken; all times are whole seconds.
 */
package com.firebase.core.security

import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets
import java.security.{KeyFactory, PublicKey, Signature}
import java.security.spec.RSAPublicKeySpec
import java.time.Clock
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import com.firebase.core.namespace._
import com.firebase.util.collections._
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.result._
import org.apache.commons.codec.binary.Base64

import scala.concurrent.duration._
import scala.util.Try

// A validated auth token.
trait JsonWebToken {
  /**
   * None for OpenID tokens; for legacy tokens it comes from the 'admin' claim.
   */
  def adminAccess: Option[AdminAccess]

  def isSimulate: Boolean

  def isForgeAuth: Boolean

  def isDelegatedAuth: Boolean
}

object JsonWebToken {
  /**
   * alg selects the validation path; kid names the public key for RS256 namespace tokens and may
   * be absent after parsing.
   */
  private[security] case class Header(alg: String, kid: Option[String])

  /**
   * base64parts keeps the three raw segments undecoded, because both signature checks run over the
   * original "header.payload" text.
   */
  private[security] case class Data(header: Header,
                                    payload: Map[String, Any],
                                    base64parts: Array[String])

  /** Parse and validate a JWT token issued from a user.
    * HS256 tokens are validated as legacy tokens against the secrets, RS256 tokens as OpenID tokens
    * against the public keys.
    *
    * @param token        - Token to parse and validate.
    * @param authMetadata - A class containing all metadata, both secrets and certificate based, which
    *                     can used to validate the token.
    * @return - The validated token which contains information such as the expiration, auth payload, etc.
    */
  def parseAndValidateNamespaceToken(token: String,
                                     authMetadata: AuthMetadata): Result[VisibleOperationFailure, JsonWebToken]= {
    // A null or unparsable token fails as InvalidToken before any secret or key is consulted; the
    // clock is truncated to whole seconds to match the numeric claims.
    for {
      jwtData <- JsonWebToken.parse(token).orError(new InvalidToken("Could not parse auth token."))
      jsonWebToken <- validateNamespaceToken(
        jwtData,
        authMetadata,
        System.currentTimeMillis().milliseconds.toSeconds)
    } yield jsonWebToken
  }

  /**
   * The expected appcheck issuer is this prefix followed by the project number taken from 'aud'.
   */
  val APPCHECK_ISSUER_URL = "https://firebaseappcheck.googleapis.com/"
  /**
   * Reported as the app ID when the subject is the console subject for the token's own project.
   */
  val CONSOLE_APPID = "CONSOLE"

   /** Parse and validate a Firebase appcheck token.
     * @param token         - Token to parse and validate.
     * @param jwtPublicKeys - Public keys, any of which may have signed the token.
     * @param clock         - Source of the current time.
     * @return The decoded appcheck token info
     */
  def parseAndValidateAppcheckToken(token: String, jwtPublicKeys: Set[JsonWebKey],
    clock: Clock = Clock.systemUTC())
  : Result[VisibleOperationFailure, AppcheckToken] = {

    // Integer division truncates to whole seconds, e.g. 5999 ms becomes 5.
    val curTime = clock.millis() / 1000
    for {
      jwtData <- JsonWebToken.parse(token).orError(new InvalidToken("Could not parse token."))
      // Only RS256 is accepted for appcheck; an HS256 token is rejected here even though namespace
      // tokens allow it.
      jsonWebToken <- jwtData.header.alg match {
        case "RS256" => validateAppcheckToken(jwtData, jwtPublicKeys, curTime)
        case alg => Error(new InvalidToken(s"Unsupported jwt algorithm: $alg"))
      }
    } yield jsonWebToken
  }

  /**
   * Strips a "projects/" prefix and a "/database" suffix, e.g. "projects/123/database" becomes
   * "123". When 'aud' is a list, its first string element is used and non-string entries are
   * skipped.
   */
  private[security] def getProjectNumber(jwtData: Data) = {
    // The 'aud' claim is either a single string or a list of audiences.
    def stripAud(aud: String) = {
      aud.stripSuffix("/database").stripPrefix("projects/")
    }
    val fromOldFormat =
      jwtData.payload.readString("aud").map(stripAud)
    val fromNewFormat =
      jwtData.payload.readList("aud").flatMap(_.collectFirst {
        case p: String => stripAud(p)
      })
    // The list form wins over the single-string form; with neither, the result is None, which the
    // caller reports as a missing 'aud'.
    if (fromNewFormat.isDefined) fromNewFormat else fromOldFormat
  }

  /**
   * Exact string equality against the fixed console subject prefix plus the project number, with
   * no normalization.
   */
  private[security] def isConsoleSubject(projectNumber: String, subject: String) : Boolean = {
    subject == "https://firebase.google.com/projects/" + projectNumber
  }

  private[security] def validateAppcheckToken(jwtData: Data, jwtPublicKeys: Set[JsonWebKey], currentTime: Long)
  : Result[VisibleOperationFailure, AppcheckToken] = {

    // There is no 'nbf' check and no default session length, so a missing 'exp' is an error. 'exp'
    // must be strictly greater than currentTime, so a token expiring at the current second is
    // rejected. Expiry is checked before the signature, and the signature before 'aud', 'iss' and
    // 'sub' are read.
    for {
      issuedAt <- jwtData.payload.readLong("iat").orError(
        new InvalidToken("Missing claim 'iat' in token."))
      expirationTimeSeconds <- jwtData.payload.readLong("exp").orError(
        new InvalidToken("Missing claim 'exp' in token."))
      _ <- (expirationTimeSeconds > currentTime).orError(
        new ExpiredToken("Appcheck"))
      // Passes if any one key verifies; an empty key set gives InternalError instead of
      // InvalidToken.
      _ <- validateSignature(jwtPublicKeys, jwtData.base64parts)
      projectNumber <- getProjectNumber(jwtData).orError(
        new InvalidToken("Missing claim 'aud' in token."))
      issuer <- jwtData.payload.readString("iss").orError(
        new InvalidToken("Missing claim 'iss' in token."))
      expectedIssuer = APPCHECK_ISSUER_URL + projectNumber
      subject <- jwtData.payload.readString("sub").orError(
        new InvalidToken("Missing claim 'sub' in token."))
      // E.g. for project 42, the console subject for project 42 becomes CONSOLE; any other subject
      // is used verbatim as the app ID.
      appId = if (isConsoleSubject(projectNumber, subject)) CONSOLE_APPID else subject
      // The issuer is compared only after 'sub' is read, so a token missing 'sub' reports that
      // before a wrong issuer.
      _ <- issuer.equals(expectedIssuer).orError(
        new InvalidToken(s"Issuer was '$issuer' but should have been '$expectedIssuer'"))
    } yield AppcheckToken(
      issuer, appId, projectNumber, AbsoluteExpiration(expirationTimeSeconds), issuedAt)
  }

  /**
   * validateAppcheckToken fills expiration with an AbsoluteExpiration from 'exp', and issuedAt
   * with the raw 'iat' seconds.
   */
  private[security] case class AppcheckToken(issuer: String,
                                             appID: String,
                                             projectNumber: String,
                                             expiration: TokenExpirationPolicy,
                                             issuedAt: Long)

  /** What parsing a supplied appcheck token gives: the token, or why it was rejected. */
  type AppcheckParsingResult = Result[VisibleOperationFailure, AppcheckToken]

  /**
   * Returns None for null input, for fewer than three segments, for a header or payload that is
   * not a base64 JSON object, or for a header without a string 'alg'.
   */
  private[security] def parse(nullableToken: String): Option[Data] = {
    for {
      token <- Option(nullableToken)
      // With limit 3, extra dots stay in the last segment: "a.b.c.d" gives "a", "b", "c.d", while
      // "a.b" gives two parts and fails the guard.
      base64parts <- Some(token.split("\\.", 3))
      if base64parts.length == 3

      hdrMap <- parseBase64Json(base64parts(0))
      alg <- hdrMap.readString("alg")
      header = Header(alg = alg, kid = hdrMap.readString("kid"))

      payload <- parseBase64Json(base64parts(1))
    } yield JsonWebToken.Data(
      header,
      payload = payload,
      base64parts = base64parts)
  }

  /**
   * Decodes with commons-codec Base64 and parses the text as a JSON object; any parse failure
   * becomes None.
   */
  private def parseBase64Json(data: String): Option[Map[String, Any]] = {
    val jsonStr = new String(Base64.decodeBase64(data), "UTF-8")
    JSONEncoder.RAW.parse[Map[String, Any]](jsonStr).toOption
  }

  private[security] def validateNamespaceToken(jwtData: Data,
                                               authMetadata: AuthMetadata,
                                               curTime: Long)
  : Result[VisibleOperationFailure, JsonWebToken] = {
    // HS256 goes to shared-secret validation, RS256 to public-key validation, and any other
    // algorithm is rejected with its name in the message.
    jwtData.header.alg match {
      case "HS256" => validateLegacyToken(jwtData, authMetadata, curTime)
      case "RS256" => validateOpenIdToken(jwtData, authMetadata, curTime)
      case alg => Error(new InvalidToken(s"Unsupported jwt algorithm: $alg"))
    }
  }

  /**
   * The MAC is checked first, so no claim of an unverified token is used. Then 'iat' is required,
   * 'nbf' and expiry are checked, and 'admin', 'debug' and 'simulate' are read; a None from
   * readBoolean for 'debug' or 'simulate' rejects the token.
   */
  private[security] def validateLegacyToken(jwtData: Data,
                                            authMetadata: AuthMetadata,
                                            curTime: Long)
  : Result[VisibleOperationFailure, LegacyToken] = {
    for {
      // Admin tokens are signed with any one of their project secrets. To validate that the token
      // was created by one of their authorized users, we simply iterate through all their secrets
      // and return the authorized secret to the caller for later use if needed.
      secret <- checkHashAgainstSecrets(authMetadata.secrets, jwtData.base64parts).orError(
        new InvalidToken("Failed to validate MAC."))
      issuedAt <- jwtData.payload.readLong("iat").orError(
        new InvalidToken("Missing claim 'iat' in auth token."))
      notBefore <- validateNotBefore(jwtData, curTime)
      expiration <- validateNotExpired(issuedAt, jwtData, authMetadata.sessionLengthSeconds, curTime)
      adminAccess <- parseAdminAccess(jwtData)
      isDebug <- jwtData.payload.readBoolean("debug").orError(
        new InvalidToken("Invalid claim 'debug' in auth token."))
      isSimulate <- jwtData.payload.readBoolean("simulate").orError(
        new InvalidToken("Invalid claim 'simulate' in auth token."))
      // The secret that matched the MAC is stored on the LegacyToken.
      authData <- buildLegacyAuthData(jwtData, authMetadata)
    } yield LegacyToken(issuedAt, expiration, notBefore, adminAccess,
      isDebug, isSimulate, authData, jwtData.header, secret)
  }

  /**
   * 'kid' must be present and must select one key from authMetadata.keys, and only that key is
   * tried, unlike appcheck, which tries every supplied key. The signature is verified before
   * 'nbf', audience, expiry and issuer are checked.
   */
  private[security] def validateOpenIdToken(jwtData: Data,
                                            authMetadata: AuthMetadata,
                                            curTime: Long)
  : Result[VisibleOperationFailure, OpenIdToken] = {
    for {
      kid <- jwtData.header.kid.orError(
        new InvalidToken(missingKidErrorMessage(jwtData)))

      issuedAt <- jwtData.payload.readLong("iat").orError(
        new InvalidToken("Missing claim 'iat' in auth token."))
      jwk <- authMetadata.keys.find(_.keyId.contains(kid)).orError(
        new InvalidToken(s"Invalid claim 'kid' in auth header: '$kid' with iat: '$issuedAt'"))
      _ <- validateSignature(jwk, jwtData.base64parts)
      notBefore <- validateNotBefore(jwtData, curTime)
      audience <- jwtData.payload.readString("aud").orError(
        new InvalidToken("Missing claim 'aud' in auth token."))
      // Fails when authMetadata.audience is None, as well as on a mismatch.
      _ <- validateAudience(audience, authMetadata)
      expiration <- validateNotExpired(issuedAt, jwtData, authMetadata.sessionLengthSeconds, curTime)
      subject <- jwtData.payload.readString("sub").orError(
        new InvalidToken("Missing claim 'sub' in auth token."))
      issuer <- jwtData.payload.readString("iss").orError(
        new InvalidToken("Missing claim 'iss' in auth token."))
      // This .get is reached only after validateAudience has confirmed that authMetadata.audience
      // is defined.
      expectedIssuer = s"https://securetoken.google.com/${authMetadata.audience.get}"
      _ <- issuer.equals(expectedIssuer).orError(
        new InvalidToken(s"Issuer was '$issuer' but should have been '$expectedIssuer'"))
      // Reached only after every check passes, so authData is built from a verified payload.
      authData <- buildOpenIdAuthData(jwtData)
    } yield OpenIdToken(issuedAt, expiration, notBefore, authData, jwtData.header, kid)
  }

  /**
   * Shared by every 'nbf' rejection.
   */
  private[security] val notBeforeError = Error(new InvalidToken("Auth token's 'nbf' claim is in the future."))

  // How a missing kid claim is treated depends on whether this was a Custom token, or an ID token.
  private[security] def missingKidErrorMessage(jwtData: Data) =
    // A token whose 'aud' is this exact identity toolkit audience is reported as a custom token
    // sent where an ID token was expected; any other token missing 'kid' gets the plain message.
    if (jwtData.payload.readString("aud").contains("https://identitytoolkit.googleapis.com/google.identity.identitytoolkit.v1.IdentityToolkit"))
      "Expected an ID token, but was given a custom token."
    else
      "Missing claim 'kid' in auth header."

  /**
   * Succeeds only when the project has an audience configured and it equals the token's 'aud'
   * exactly.
   */
  private def validateAudience(audience: String,
                               authMetadata: AuthMetadata): Result[VisibleOperationFailure, Unit] = {
    for {
      expectedAudience <- authMetadata.audience.orError(
        new InvalidToken("Realtime Database hasn't been migrated to the new console yet"))
      _ <- (audience == expectedAudience).orError(
        new InvalidToken(s"audience was project '$audience' but should have been project '$expectedAudience'"))
    } yield ()
  }

  /**
   * Returns the 'nbf' value, or None when absent, so the caller can store it on the token. A
   * missing 'nbf' never rejects.
   */
  private def validateNotBefore(jwtData: Data,
                                curTime: Long): Result[VisibleOperationFailure, Option[Long]] = {
    val maybeNbf = jwtData.payload.readLong("nbf")
    maybeNbf match {
      case None => Value(maybeNbf)
      // Inclusive comparison, so a token whose 'nbf' equals the current second is accepted.
      case Some(nbf) if curTime >= nbf => Value(maybeNbf)
      case _ => notBeforeError
    }
  }

  /**
   * With 'exp', the token is valid while curTime < exp and gets an AbsoluteExpiration. Without it,
   * validity runs from issuedAt for defaultExpiration seconds and gets
   * DefaultSessionLengthExpiration. Example: iat 1000 and session length 3600 with no 'exp' is
   * accepted up to curTime 4599 and rejected at 4600. A passed 'exp' is not rescued by the session
   * length.
   */
  private def validateNotExpired(issuedAt: Long,
                                 jwtData: Data,
                                 defaultExpiration: Long,
                                 curTime: Long): Result[VisibleOperationFailure, TokenExpirationPolicy] = {
    val expiration = jwtData.payload.readLong("exp")
    expiration match {
      case Some(exp) if curTime < exp =>
        Value(AbsoluteExpiration(exp))
      case Some(_) =>
        Error(new ExpiredToken("Auth"))
      case None if curTime < issuedAt + defaultExpiration =>
        Value(DefaultSessionLengthExpiration)
      case _ =>
        Error(new ExpiredToken("Auth"))
    }
  }

  /**
   * Used when verification completes but returns false; an exception during verification gives the
   * separate "Unable to validate signature." error.
   */
  private[security] val failedToValidateSignatureError = Error(new InvalidToken("Failed to validate signature."))

  /**
   * An empty key set gives InternalError; otherwise the keys are tried through firstSuccess.
   */
  private def validateSignature(jwtKeys: Set[JsonWebKey],
                                base64parts: Array[String]): Result[VisibleOperationFailure, Unit] = {
    if (jwtKeys.isEmpty) {
      Error(InternalError(s"jwtKeys must not be empty for signature validation: $jwtKeys"))
    } else {
      jwtKeys.firstSuccess(validateSignature(_, base64parts))
    }
  }

  /**
   * Only RSAPubKey keys are usable, rebuilt from modulus n and exponent e. A bad key, an exception
   * while verifying and a false verify each give a different InvalidToken.
   */
  private def validateSignature(jwk: JsonWebKey,
                                base64parts: Array[String]): Result[VisibleOperationFailure, Unit] = {
    def buildPublicKey(jwk: JsonWebKey): Result[VisibleOperationFailure, PublicKey] = {
      jwk match {
        case rsaPubKey: RSAPubKey =>
          Try {
            val keyFactory = KeyFactory.getInstance("RSA")
            val publicKeySpec = new RSAPublicKeySpec(rsaPubKey.n.bigInteger, rsaPubKey.e.bigInteger)
            keyFactory.generatePublic(publicKeySpec)
          }.orError(new InvalidToken("Invalid claim 'kid' in auth header."))
        case _ =>
          Error(new InvalidToken("Invalid public key type."))
      }
    }

    def parseAndValidateSignature(key: PublicKey): Result[VisibleOperationFailure, Boolean] = {
      Try {
        val sign = Signature.getInstance("SHA256withRSA")
        sign.initVerify(key)
        // The signed bytes are the UTF-8 raw base64 text "header.payload", not the decoded JSON.
        sign.update(s"${base64parts(0)}.${base64parts(1)}".getBytes(StandardCharsets.UTF_8))
        // The third segment is decoded to the raw signature bytes.
        sign.verify(Base64.decodeBase64(base64parts(2)))
      }.orError(new InvalidToken("Unable to validate signature."))
    }

    for {
      publicKey <- buildPublicKey(jwk)
      valid <- parseAndValidateSignature(publicKey)
      _ <- if (valid) SideEffect.SUCCESS else failedToValidateSignatureError
    } yield ()
  }

  /**
   * Returns the first secret in the Set's iteration order whose HMAC matches, or None if no secret
   * matches or the set is empty. Each comparison goes through SecurityHelpers.secureCompare.
   */
  private def checkHashAgainstSecrets(keys: Set[String], base64Parts: Array[String]): Option[String] = {
    val hashBytes = Base64.decodeBase64(base64Parts(2))
    // We sign over the first two segments (e.g. "header.payload").
    // If any of the keys produce a matching HMAC, then we know it was signed with the associated key value.
    keys.find(key => {
      val correctHash = generateHmac(base64Parts(0), base64Parts(1), key.getBytes("UTF-8"))
      SecurityHelpers.secureCompare(hashBytes, correctHash)
    })
  }

  @throws(classOf[UnsupportedEncodingException])
  def generateHmac(header: String, payload: String, keyBytes: Array[Byte]): Array[Byte] = {
    // Same "header.payload" text that the RSA path verifies, here keyed with HMAC-SHA256 to give a
    // 32-byte digest.
    val secureSection = s"$header.$payload"
    val signingKey = new SecretKeySpec(keyBytes, "HmacSHA256")
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(signingKey)
    val dataBytes = secureSection.getBytes("UTF-8")
    mac.doFinal(dataBytes)
  }

  /**
   * A boolean true gives full access and false gives none. Otherwise only the strings "read" and
   * "write" are accepted, giving read-only or write-only access. All grants set validateRules to
   * false, and any other value rejects the token.
   */
  private def parseAdminAccess(jwtData: Data): Result[VisibleOperationFailure, Option[AdminAccess]] = {
    jwtData.payload.readBoolean("admin") match {
      case Some(true) =>
        Value(Some(FullAccess(validateRules = false)))
      case Some(false) =>
        Value(None)
      case None =>
        jwtData.payload.readString("admin") match {
          case Some("read") =>
            Value(Some(ReadOnlyAccess(validateRules = false)))
          case Some("write") =>
            Value(Some(WriteOnlyAccess(validateRules = false)))
          case _ =>
            Error(new InvalidToken("Invalid claim 'admin' in auth token."))
        }
    }
  }

  /**
   * A non-map 'd' is passed through as is, or as null when absent. A map 'd' that already has
   * 'token' is returned untouched. Otherwise an OpenID-style 'token' map is built from 'uid', the
   * project audience, selected payload claims, expiry and provider identity.
   */
  private[security] def buildLegacyAuthData(jwtData: Data,
                                            authMetadata: AuthMetadata): Result[VisibleOperationFailure, Any] = {
    jwtData.payload.readMap("d") match {
      case None =>
        Value(jwtData.payload.getOrElse("d",null))
      case Some(authData) =>
        if (authData.contains("token")) {
          Value(authData)
        } else {
          val token = Map.newBuilder[String, Any]
          // Later additions to the builder replace earlier keys of the same name, so the order of
          // these steps decides which value wins.
          token ++= AuthDataUtil.getString(authData,"uid").map("sub" -> _)
          token ++= authMetadata.audience.map("aud" -> _)
          token ++= authMetadata.audience.map(aud => "iss" -> s"https://securetoken.google.com/$aud")
          token ++= jwtData.payload.filterKeys(TOP_CLAIMS_TO_COPY.contains)
          token ++= jwtData.payload.readLong("iat").map("auth_time" -> _)

          val maybeIat = jwtData.payload.readLong("iat")
          val maybeExp = jwtData.payload.readLong("exp")
          // An explicit 'exp' is copied; otherwise iat 1000 with session length 3600 gives exp
          // 4600; with neither claim no 'exp' key is added.
          maybeExp match {
            case Some(exp) => token += ("exp" -> exp)
            case None =>
              maybeIat match {
                case Some(iat) =>
                  token += ("exp" -> (iat + authMetadata.sessionLengthSeconds))
                case None =>
              }
          }

          val maybeProviderId = jwtData.payload.readString("provider_id")

          // The 'provider' value is matched as a string. 'password' takes its identity from the
          // payload's 'email' and the others from 'provider_id'; an unknown provider or a missing
          // claim adds no identity.
          val identity: Option[(String, List[String])] = authData.get("provider").flatMap {
            case "password" =>
              jwtData.payload.readString("email").map("email" -> List(_))
            case "facebook" => maybeProviderId.map("facebook.com" -> List(_))
            case "twitter" => maybeProviderId.map("twitter.com" -> List(_))
            case "github" => maybeProviderId.map("github.com" -> List(_))
            case "google" => maybeProviderId.map("google.com" -> List(_))
            case "apple" => maybeProviderId.map("apple.com" -> List(_))
            case "microsoft" => maybeProviderId.map("microsoft.com" -> List(_))
            case "gc.apple" => maybeProviderId.map("gc.apple.com" -> List(_))
            case "linkedin" => maybeProviderId.map("linkedin.com" -> List(_))
            case "playgames.google" => maybeProviderId.map("playgames.google.com" -> List(_))
            case "yahoo" => maybeProviderId.map("yahoo.com" -> List(_))
            case _ => None
          }

          if (identity.nonEmpty) {
            // identities maps the provider's key to a one-element list holding the email or
            // provider_id.
            token ++= Map("firebase" -> Map("identities" -> identity.toMap))
          }

          // Only the top level claims from authData are copied into the token object, except 'uid' and 'provider'.
          token ++= authData.filterKeys(key => key != "uid" && key != "provider")

          // The original authData keys, including 'uid' and 'provider', stay at top level, with
          // the built map under 'token'.
          Value(authData ++ Map("token" -> token.result()))
        }
    }
  }

  /**
    * Builds the authData object from the auth token claims.
    * The AuthData object follows the legacy token payload key names (i.e. "token"), as these names pre-date
    * the names used in ID/Secure/Custom tokens.
    *
    * Note: Top-level claims are also included for backwards compatibility.
    */
  private[security] def buildOpenIdAuthData(jwtData: Data): Result[VisibleOperationFailure, Any] = {

    // The mapped sign_in_provider is preferred, then the mapped key of the first identity, then
    // "anonymous". Unmapped names are dropped, unlike in legacyIdpOrElseTokenIdp.
    val providerFromSignInProvider = for {
      firebaseClaim <- jwtData.payload.readMap("firebase")
      signInProvider <- firebaseClaim.readString("sign_in_provider")
      legacyProviderName <- PROVIDER_MAPPING.get(signInProvider)
    } yield legacyProviderName

    val providerFromIdentity = for {
      firebaseClaim <- jwtData.payload.readMap("firebase")
      identities <- firebaseClaim.readMap("identities")
      // Which identity is first depends on the parsed map's iteration order.
      firstIdentity <- identities.headOption
      (firstProviderName, _) = firstIdentity
      legacyProviderName <- PROVIDER_MAPPING.get(firstProviderName)
    } yield legacyProviderName

    // An unmapped sign_in_provider does not block the fallback, e.g. an unknown sign_in_provider
    // with a first identity of "phone" gives "phone".
    val provider = providerFromSignInProvider.getOrElse(providerFromIdentity.getOrElse("anonymous"))

    for {
      // We assume that if the token has a 'sub' field, it will be used as the unique 'uid' for the authData object.
      subject <- jwtData.payload.readString("sub").orError(new InvalidToken("Missing claim 'sub' in auth token."))
    } yield {
      // ++ lets the right side win, so a payload claim named 'token' or 'provider' replaces the
      // value built here; 'uid' is in the blacklist and cannot be replaced.
      Map("uid" -> subject, "token" -> jwtData.payload, "provider" -> provider) ++ jwtData.payload.filterKeys(!CUSTOM_CLAIMS_BLACKLIST.contains(_))
      // The filter above only copies over custom claims
    }
  }

  /*
   * Returns either a success containing a legacy identity provider (IDP), otherwise a valid token IDP, or a fallback value
   * of 'anonymous'.
   */
  def legacyIdpOrElseTokenIdp(jwtDataPayload: Map[String, Any]): String = {

    // Tries the mapped sign_in_provider, the mapped first identity, the raw sign_in_provider, the
    // raw first identity, then "anonymous". An unmapped name is returned as is, e.g.
    // sign_in_provider "oidc.x" with no mapped identity gives "oidc.x".
    val providerFromSignInProvider = for {
      firebaseClaim <- jwtDataPayload.readMap("firebase")
      signInProvider <- firebaseClaim.readString("sign_in_provider")
    } yield signInProvider

    val providerFromIdentity = for {
      firebaseClaim <- jwtDataPayload.readMap("firebase")
      identities <- firebaseClaim.readMap("identities")
      firstIdentity <- identities.headOption
      (firstProviderName, _) = firstIdentity
    } yield firstProviderName

    val legacyProviderFromSignInProvider = providerFromSignInProvider.flatMap(key => PROVIDER_MAPPING.get(key))

    val legacyProviderFromIdentity = providerFromIdentity.flatMap(key => PROVIDER_MAPPING.get(key))

    legacyProviderFromSignInProvider
      .orElse(legacyProviderFromIdentity)
      .orElse(providerFromSignInProvider)
      .orElse(providerFromIdentity)
      .getOrElse("anonymous") // Default to anonymous
  }

  /**
   * Payload claims that buildLegacyAuthData copies into the built 'token' map.
   */
  private final val TOP_CLAIMS_TO_COPY = List("iat", "email", "email_verified", "name")

  // Mapping of OIDC provider IDs to their legacy equivalents. Unknown providers are omitted.
  private[security] final val PROVIDER_MAPPING = Map(
    "anonymous"            -> "anonymous",
    "custom"               -> "custom",
    "email"                -> "password",
    "password"             -> "password",
    "phone"                -> "phone",
    "facebook.com"         -> "facebook",
    "twitter.com"          -> "twitter",
    "github.com"           -> "github",
    "google.com"           -> "google",
    "apple.com"            -> "apple",
    "microsoft.com"        -> "microsoft",
    "gc.apple.com"         -> "gc.apple",
    "linkedin.com"         -> "linkedin",
    "playgames.google.com" -> "playgames.google",
    "yahoo.com"            -> "yahoo")

  // Claims that are not copied into the OpenID auth data as custom claims.
  private[security] final val CUSTOM_CLAIMS_BLACKLIST =
    // Includes 'firebase', so that claim reaches OpenID authData only inside 'token'.
    Set("aud", "iss", "uid", "sub", "iat", "exp", "nbf", "jti", "nonce", "azp", "acr", "amr", "auth_time", "at_hash",
      "c_hash", "firebase", "cnf")
}
