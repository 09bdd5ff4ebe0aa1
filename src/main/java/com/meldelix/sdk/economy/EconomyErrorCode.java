/*
 * Eighteen constants in alphabetical order, with UnknownError last; a Java enum's ordinal follows
 * declaration order, so inserting a constant shifts the ordinals after it.
 */
package com.meldelix.sdk.economy;

/**
 * Error codes the economy reports to its listeners.
 */
public enum EconomyErrorCode {
	AlreadyUsedCouponCodeError,
	ApplyIncentiveError,
	BillingNotSupported,
	DeveloperError,
	FailedToRestore,
	InsufficientCurrency,
	InsufficientGoods,
	InvalidCouponCodeError,
	InvalidItemSKU,
	InvalidRevertCheckpointError,
	LocalStorageAccessError,
	LocalStorageStartupError,
	ParseError,
	PrepareIncentiveError,
	PurchaseRejected,
	ServerCommunicationError,
	ServerRejectedRequest,
	UnknownError
}
