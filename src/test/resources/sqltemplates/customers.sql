select name, amount from t_customer where amount >= :min order by amount [#if _desc??]desc[/#if]
