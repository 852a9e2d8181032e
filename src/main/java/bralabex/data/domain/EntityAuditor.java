package bralabex.data.domain;

/**
 * 实体审计器。
 */
public interface EntityAuditor extends EntityListener {

}
