/*
 * Two fixed ids, an organization id and an account-book id, for system parameters.
 */
package kd.bos.openapi.common.constant;

public class ConfigConstant {

	public static final Long OPEN_SYS_PARAMS_ORG_ID = 100000L;

	public static final Long OPEN_SYS_PARAMS_ACT_BOOK_ID = 0L;
}
