package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An audit entry of a super admin, kept apart from the tenant's AuditHistory.
 */
@Document(collection = "SuperAdminAuditHistory")
public class SuperAdminAuditHistory extends AuditHistory {

	private static final long serialVersionUID = 1L;

}
