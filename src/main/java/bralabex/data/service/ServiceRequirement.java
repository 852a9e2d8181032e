/*
 * Holds the application context, the data-access object and the conversion service that services
 * and their actions need; the container injects all three and each getter returns only what was
 * injected, so it is null until injection has run.
 */
package bralabex.data.service;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.core.convert.ConversionService;

import bralabex.data.jpa.CommonDao;

/**
 * essential requirement for service
 *
 */
public class ServiceRequirement {
    @javax.annotation.Resource
    private ApplicationContext applicationContext;

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    //
    // common dao
    //
    private CommonDao dao;

    public CommonDao getDao() {
        return dao;
    }

    /**
     * set common dao
     *
     * @param dao
     */
    @Resource(name = "readWriteDao")
    public void setDao(CommonDao dao) {
        // Injected by name, so the bean supplied must be the one called readWriteDao.
        this.dao = dao;
    }

    //
    // data conversion service
    //
    @javax.annotation.Resource
    private ConversionService conversionService;

    public ConversionService getConversionService() {
        return conversionService;
    }

}
