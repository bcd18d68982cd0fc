package androidx.databinding;

/**
 * The mapper DataBindingUtil creates: it merges the app's own mapper (and, through it, its
 * dependencies).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new net.quasanor.prometheus.detex.DataBinderMapperImpl());
  }
}
