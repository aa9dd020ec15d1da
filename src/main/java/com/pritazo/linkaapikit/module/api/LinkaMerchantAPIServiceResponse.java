package com.pritazo.linkaapikit.module.api;

/**
 * An answer of the merchant server that carries no data.
 */
public class LinkaMerchantAPIServiceResponse {
}
