package bralabex.data.domain;

import org.springframework.data.domain.Persistable;

/**
 * 业务实体。
 */
public interface BizEntity extends Persistable<String> {

}
