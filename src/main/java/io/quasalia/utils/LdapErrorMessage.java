/*
 * Maps LDAP result codes to human-readable explanations and returns the text for a given code. The
 * table is a static HashMap filled once when the class is loaded; lookups only read it, and the
 * class cannot be instantiated. Only codes with an entry yield text, and any other code yields
 * null. Codes 49 and 91 are also the values that Constants names for bad credentials and for an
 * unreachable host.
 */
package io.quasalia.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookup of descriptive messages for LDAP result codes.
 *
 */
public class LdapErrorMessage {

	/**
	 * LDAP result code mapped to its description.
	 */
	private static Map<Integer, String> ldapExceptionList = new HashMap<Integer, String>();
	static {
		// Codes 0 to 8 cover outcomes of the operation itself: success, general and protocol
		// errors, time and size limits, the two compare results, and authentication method or
		// strength problems. Code 9 has no entry.
		ldapExceptionList.put(0, " Requested client operation completed successfully.");
		ldapExceptionList.put(1, " Operations error.");
		ldapExceptionList.put(2, " Server has received an invalid or malformed request from the client.");
		ldapExceptionList.put(3, " Operation's time limit specified by either the client or the server has been exceeded. On search operations, incomplete results are returned");
		ldapExceptionList.put(4, " In a search operation, the size limit specified by the client or the server has been exceeded. Incomplete results are returned");
		ldapExceptionList.put(5, " Associated compare request targeted an entry that exists and that contains the targeted attribute, but does not have any value that matches the provided assertion value.");
		ldapExceptionList.put(6, " Associated compare request targeted an entry that exists and that contains the targeted attribute with a value that matches the provided assertion value.");
		ldapExceptionList.put(7, " Directory Server does not support the requested Authentication Method.");
		ldapExceptionList.put(8, " Server requires a stronger form of authentication for that client. The client should try authenticating with a stronger mechanism.");
		// Codes 10 to 14 cover an incorrect domain name, an administrative limit, an unavailable
		// critical extension, missing confidentiality, and a SASL bind still in progress, which
		// the text says is not an error. Code 15 has no entry.
		ldapExceptionList.put(10, " Incorrect Domain Name");
		ldapExceptionList.put(11, " LDAP server limit set by an administrative authority has been exceeded.");
		ldapExceptionList.put(12, " LDAP server was unable to satisfy a request because one or more critical extensions were not available. Either the server does not support the control or the control is not appropriate for the operation type.");
		ldapExceptionList.put(13, " Session is not protected by a protocol such as Transport Layer Security (TLS), which provides session confidentiality");
		ldapExceptionList.put(14, " Does not indicate an error condition, but  that the server is ready for the next step in the process. The client must send the server the same SASL mechanism to continue the process.");
		// Codes 16 to 21 are attribute problems in add, modify or compare requests: a missing or
		// undefined attribute, an unsuitable matching rule, a constraint breach, a duplicate value
		// or bad syntax.
		ldapExceptionList.put(16, " Attribute specified in the modify or compare operation does not exist in the entry.");
		ldapExceptionList.put(17, " Attribute specified in the modify or add operation does not exist in the LDAP server's schema.");
		ldapExceptionList.put(18, " Matching rule specified in the search filter does not match a rule defined for the attribute's syntax.");
		ldapExceptionList.put(19, " Attribute value specified in a modify, add, or modify DN operation violates constraints placed on the attribute. The constraint can be one of size or content (string only, no binary).");
		ldapExceptionList.put(20, " Attribute value specified in a modify or add operation already exists as a value for that attribute.");
		ldapExceptionList.put(21, " Attribute value specified in an add, compare, or modify operation is an unrecognized or invalid syntax for the attribute.");
		// Codes 32 to 36 concern naming: no matching entry, alias dereferencing failures,
		// malformed DNs and operations that a leaf entry does not allow. The text for 34 points to
		// 53 for a well-formed DN that structure rules refuse.
		ldapExceptionList.put(32, " Target object cannot be found. Cannot find any entries that match the search filter.");
		ldapExceptionList.put(33, " Error occurred when an alias was dereferenced.");
		ldapExceptionList.put(34, " Syntax of the DN is incorrect. (If the DN syntax is correct, but the LDAP server's structure rules do not permit the operation, the server returns code 53: LDAP_UNWILLING_TO_PERFORM.)");
		ldapExceptionList.put(35, " The specified operation cannot be performed on a leaf entry.");
		ldapExceptionList.put(36, " During a search operation, either the client does not have access rights to read the aliased object's name or dereferencing is not allowed");
		// Codes 48 to 54 cover security and availability: inappropriate or failed binds, missing
		// access rights, a busy or shutting-down server, server-side refusal and referral loops.
		// 49 is the value of Constants.INCORRECT_CREDENTIALS_RESULT_CODE, which makes the socket
		// client close and exit.
		ldapExceptionList.put(48, " Client attempted to bind in an inappropriate manner that is inappropriate for the target account but the server does not permit anonymous authentication.");
		ldapExceptionList.put(49, " During a bind operation one of the following occurred: The client passed either an incorrect DN or password, or the password is incorrect because it has expired, intruder detection has locked the account, or another similar reason.");
		ldapExceptionList.put(50, " Caller does not have sufficient rights to perform the requested operation.");
		ldapExceptionList.put(51, " LDAP server is too busy to process the client request at this time but if the client waits and resubmits the request, the server may be able to process it then.");
		ldapExceptionList.put(52, " LDAP server cannot process the client's bind request, usually because it is shutting down.");
		ldapExceptionList.put(53, " LDAP server cannot process the request because of server-defined restrictions. This error is returned for the following reasons: The add entry request violates the server's structure rules...OR...The modify attribute request specifies attributes that users cannot modify...OR...Password restrictions prevent the action...OR...Connection restrictions prevent the action.");
		ldapExceptionList.put(54, " Client discovered an alias or referral loop, and is thus unable to complete this request.");
		// Codes 64 to 71 are update violations: schema structure rules, object class rules,
		// leaf-only operations, RDN attributes, existing entries, object class structure and
		// cross-server moves. Code 70 has no entry.
		ldapExceptionList.put(64, " Add or modify DN operation violates the schema's structure rules.");
		ldapExceptionList.put(65, " Indicates that the add, modify, or modify DN operation violates the object class rules for the entry. For example, the following types of request return this error: The add or modify operation tries to add an entry without a value for a required attribute. The add or modify operation tries to add an entry with a value for an attribute which the class definition does not contain. ");
		ldapExceptionList.put(66, " Requested operation is permitted only on leaf entries. For example, the following types of requests return this error: The client requests a delete operation on a parent entry. The client request a modify DN operation on a parent entry.");
		ldapExceptionList.put(67, " Modify operation attempted to remove an attribute value that forms the entry's relative distinguished name.");
		ldapExceptionList.put(68, " Add operation attempted to add an entry that already exists, or that the modify operation attempted to rename an entry to the name of an entry that already exists.");
		ldapExceptionList.put(69, "Modify operation attempted to modify the structure rules of an object class.");
		ldapExceptionList.put(71, " Modify DN operation moves the entry from one LDAP server to another and requires more than one LDAP server.");
		// Codes 80 to 97 describe conditions met on the client side. They cover unknown errors,
		// failed connections, local encoding and decoding failures, and timeouts. They also cover
		// bad bind methods or filters, cancellation, bad parameters, memory failures and lost
		// connections. The rest are unsupported features or controls, empty or chained results,
		// and referral loops or hop limits. 91 matches
		// Constants.UNABLE_TO_CONNECT_TO_HOST_RESULT_CODE.
		ldapExceptionList.put(80, " Unknown error condition. This is the default value for NDS error codes which do not map to other LDAP error codes.");
		ldapExceptionList.put(81, " LDAP libraries cannot establish an initial connection with the LDAP server. Either the LDAP server is down or the specified host name or port number is incorrect..");
		ldapExceptionList.put(82, " LDAP client has an error. This is usually a failed dynamic memory allocation error.");
		ldapExceptionList.put(83, " LDAP client encountered errors when encoding an LDAP request intended for the LDAP server.");
		ldapExceptionList.put(84, " LDAP client encountered errors when decoding an LDAP response from the LDAP server.");
		ldapExceptionList.put(85, " Timeout limit of the LDAP client was exceeded while waiting for a result.");
		ldapExceptionList.put(86, " Bind method was called with an unknown authentication method.");
		ldapExceptionList.put(87, " Search method was called with an invalid search filter.");
		ldapExceptionList.put(88, " User cancelled the LDAP operation.");
		ldapExceptionList.put(89, " Invalid parameter was supplied");
		ldapExceptionList.put(90, " Dynamic memory allocation method failed when calling an LDAP method.");
		ldapExceptionList.put(91, " LDAP client has lost either its connection or cannot establish a connection to the LDAP server.");
		ldapExceptionList.put(92, " Requested functionality is not supported by the client. For example, if the LDAP client is established as an LDAPv2 client, the libraries set this error code when the client requests LDAPv3 functionality.");
		ldapExceptionList.put(93, " Client requested a control that the libraries cannot find in the list of supported controls sent by the LDAP server.");
		ldapExceptionList.put(94, " LDAP server sent no results");
		ldapExceptionList.put(95, " More results are chained in the result message.");
		ldapExceptionList.put(96, " LDAP libraries detected a loop. Usually this happens when following referrals.");
		ldapExceptionList.put(97, " Referral exceeds the hop limit. The default hop limit is ten.");
		// Codes 100 and 101 both report an ambiguous result from the server.
		ldapExceptionList.put(100, " Result received from the server was ambiguous.");
		ldapExceptionList.put(101, " Result received from the server was ambiguous.");
		// Codes 112 to 122 cover missing TLS support, the client update protocol conditions from
		// 113 to 117, the cancel operation from 118 to 121, and a failed assertion at 122.
		ldapExceptionList.put(112, " TLS is not supported on the server.");
		ldapExceptionList.put(113, " Server is running out of resources. LDAP Client Update Protocol");
		ldapExceptionList.put(114, " Client is suspected of malicious actions. LDAP Client Update Protocol");
		ldapExceptionList.put(115, " Invalid cookie was supplied by the client - both/either the scheme and/or the value part was invalid . LDAP Client Update Protocol");
		ldapExceptionList.put(116, " Scheme part of the cookie is a valid OID but is not supported by this server. LDAP Client Update Protocol");
		ldapExceptionList.put(117, " Client data needs to be reinitialized. This reason is returned if the server does not synchronize the client or if the server's data was reloaded since the last synchronization session. LDAP Client Update Protocol");
		ldapExceptionList.put(118, " Cancel request is an ExtendedRequest with the requestName field containing 1.3.6.1.1.8 and a requestValue field which contains a BER-encoded cancelRequestValue value.");
		ldapExceptionList.put(119, " Server has no knowledge of the operation requested for cancellation.");
		ldapExceptionList.put(120, "It is too late to cancel the outstanding operation.");
		ldapExceptionList.put(121, " Identified operation does not support cancellation or the cancel operation could not be performed.");
		ldapExceptionList.put(122, "When the control is attached to an LDAP request, the processing of the request is conditional on the evaluation of the Filter as applied against the target of the operation. If the Filter evaluates to TRUE, then the request is processed normally. If the Filter evaluates to FALSE or Undefined, then assertionFailed (122) resultCode is returned, and no further processing is performed.");
		// 775 is the only key above 122; it reports a locked account.
		ldapExceptionList.put(775, "Users are unable to log in because the user account is locked.");
	}
	private LdapErrorMessage(){
		//private constructor
	}
	/**
	 * Boxes the code to an Integer key and looks it up. A code with no entry, such as 9, 15, 70 or
	 * any negative number, returns null, so callers must handle a null message. Example: 49
	 * returns the failed-bind text, and 50 returns the insufficient-rights text.
	 */
	public static String getLdapExceptionMessage(int errorcode) {
		return ldapExceptionList.get(errorcode);}
}
