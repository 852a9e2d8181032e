/*
 * Listens for the application-started event, fetches the ProjectCodeTextTableDefinitions bean and
 * passes it to processDefinitions, whose body is empty here, so subclasses supply the handling.
 */
package bralabex.data.boot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;

import bralabex.data.codetext.ProjectCodeTextTableDefinitions;

/**
 * 应用启动后处理代码文本常量表定义.
 */
public abstract class ApplicationStartedEventCodeTextListener implements ApplicationListener<ApplicationStartedEvent> {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        // getBean throws if no definitions bean exists; CodeTextConfiguration registers one unless
        // another is already defined.
        processDefinitions(event.getApplicationContext().getBean(ProjectCodeTextTableDefinitions.class));
    }

    /**
     * 处理定义.
     *
     * @param projectDefinitions 项目定义
     */
    protected void processDefinitions(ProjectCodeTextTableDefinitions projectDefinitions) {
    }
}
